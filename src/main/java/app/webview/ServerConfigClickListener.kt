/*
 * Applies a server address typed into a dialog. It normalizes and saves the URL, clears cookies
 * and web view state from the previous server, resets the activity's update state, then loads the
 * new login page and checks for an update. Invalid input leaves the dialog open with an error
 * shown on the field.
 */
package app.webview

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText

import ru.elmelia.mobile.MainActivity
import ru.elmelia.mobile.R

class ServerConfigClickListener(
    private val dialog: AlertDialog,
    private val urlField: EditText,
    private val activity: MainActivity,
) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            val normalized = ServerUrls.normalizeServerUrl(urlField.text?.toString().orEmpty())

            activity.getSharedPreferences("blyp_server_config", Context.MODE_PRIVATE)
                .edit()
                .putString("base_url", normalized)
                .apply()
            ServerUrls.baseUrl = normalized
            // Cookies are removed and then flushed so no session from the old server carries over.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            activity.binding.webView.stopLoading()
            activity.binding.webView.clearHistory()
            activity.binding.webView.clearCache(true)
            activity.currentUrl = "$normalized/login"
            activity.latestUpdate = null
            activity.pendingApkFile = null
            activity.lastUpdateCheckAt = 0L
            dialog.dismiss()
            activity.loadUrl(activity.currentUrl, incrementRequestId = true)
            activity.checkForUpdate(userInitiated = true)
        } catch (exc: IllegalArgumentException) {
            urlField.error = exc.message ?: activity.getString(R.string.server_config_invalid)
        }
    }
}
