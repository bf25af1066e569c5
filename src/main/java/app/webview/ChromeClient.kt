/*
 * Sends WebView permission requests and file-chooser prompts to the MainActivity, which keeps the
 * pending chooser callback until its media picker answers.
 */
package app.webview

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import app.tasks.TaskRunner
import ru.elmelia.mobile.MainActivity

internal class ChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // The request is wrapped in a TaskRunner and run on the UI thread.
        activity.runOnUiThread(TaskRunner(request, activity, 5))
    }

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // Any earlier chooser still waiting is answered with null before the new callback replaces
        // it.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = callback
        params.mode
        activity.showMediaPicker(true)
        // True tells WebView that the result will come later through the stored callback.
        return true
    }
}
