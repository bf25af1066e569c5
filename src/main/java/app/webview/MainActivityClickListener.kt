/*
 * Handles clicks for MainActivity's retry, URL, update, picker and picker-tab buttons, one
 * listener instance per action code. The send path writes a caption draft into the page and then
 * answers the pending file chooser callback with the selected items.
 */
package app.webview

import android.view.View
import org.json.JSONObject
import ru.elmelia.mobile.MainActivity

class MainActivityClickListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Codes 0 to 6 map as declared below; any other code selects the Music tab.
        when (action) {
            ACTION_RETRY -> activity.loadUrl(activity.currentUrl, true)
            ACTION_EDIT_URL -> activity.showUrlDialog()
            ACTION_UPDATE -> {
                val pendingApk = activity.pendingApkFile
                // An already downloaded APK takes precedence: it is installed, or the
                // unknown-sources prompt is shown, and no new download starts.
                if (pendingApk != null && pendingApk.isFile) {
                    if (activity.packageManager.canRequestPackageInstalls()) {
                        activity.installApk(pendingApk)
                    } else {
                        activity.showUnknownSourcesPrompt(null)
                    }
                    return
                }
                // A download in progress ignores further taps; with no known update the tap does
                // nothing.
                if (activity.updateDownloading) return
                activity.latestUpdate?.let { update ->
                    if (activity.packageManager.canRequestPackageInstalls()) {
                        activity.startUpdateDownload(update)
                    } else {
                        activity.showUnknownSourcesPrompt(update)
                    }
                }
            }

            ACTION_CLOSE_PICKER -> activity.dismissPicker(true)
            ACTION_SEND_ATTACHMENT -> {
                // Duplicate selections are dropped, and an empty selection leaves the picker and
                // callback untouched.
                val selected = activity.selectedItems.distinct().toTypedArray()
                if (selected.isEmpty()) return
                // The search field text becomes a quoted, escaped JSON string literal, or a quoted
                // empty one when there is no field.
                val draftJson = JSONObject.quote(activity.searchField?.text?.toString().orEmpty())
                // The draft is set on window before the picker closes and before the URIs are
                // handed to the page.
                activity.binding.webView.evaluateJavascript("(function(){window.__blypNativeAttachmentDraft={caption:$draftJson,autoSend:true};})();", null)
                activity.dismissPicker(false)
                val callback = activity.fileChooserCallback
                activity.fileChooserCallback = null
                activity.captureFile = null
                activity.captureUri = null
                callback?.onReceiveValue(if (selected.isNotEmpty()) selected else null)
            }

            ACTION_TAB_GALLERY -> activity.setPickerTab(PickerTab.Gallery)
            ACTION_TAB_FILES -> activity.setPickerTab(PickerTab.Files)
            else -> activity.setPickerTab(PickerTab.Music)
        }
    }

    private companion object {
        const val ACTION_RETRY = 0
        const val ACTION_EDIT_URL = 1
        const val ACTION_UPDATE = 2
        const val ACTION_CLOSE_PICKER = 3
        const val ACTION_TAB_GALLERY = 5
        const val ACTION_TAB_FILES = 6
        const val ACTION_SEND_ATTACHMENT = 4
    }
}
