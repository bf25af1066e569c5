/*
 * Runnable that checks whether its generation still matches the activity's latest health request,
 * then either loads the current URL or shows the error state.
 */
package app.webview

import ru.elmelia.mobile.MainActivity

internal class LoadUrlTask(
    private val generation: Long,
    private val activity: MainActivity,
    private val loadCurrentUrl: Boolean
) : Runnable {
    override fun run() {
        // Results of an outdated request are ignored.
        if (generation != activity.healthRequestSeq) {
            return
        }
        if (!loadCurrentUrl) {
            MainActivity.showErrorState(activity)
            return
        }
        activity.pendingLoad = false
        activity.binding.webView.loadUrl(activity.currentUrl)
    }
}
