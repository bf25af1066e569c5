/*
 * Hands WebView downloads to the system DownloadManager, which saves them to the public Downloads
 * folder under a name guessed from the URL, Content-Disposition and MIME type. Links that are not
 * http or https, and downloads the manager fails to enqueue, go to the activity's openInBrowser
 * instead.
 */
package app.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast

import ru.elmelia.mobile.MainActivity
import ru.elmelia.mobile.R

class DownloadStartListener(
    private val activity: MainActivity,
) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val uri = Uri.parse(url)

        // DownloadManager requests accept only http and https, so other schemes such as data or
        // blob are opened elsewhere.
        if (uri.scheme !in arrayOf("http", "https")) {
            activity.openInBrowser(uri)
            return
        }

        val request = DownloadManager.Request(uri)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setTitle(fileName)
            .setDescription(activity.getString(R.string.download_started))
            .setMimeType(mimetype ?: "*/*")
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setVisibleInDownloadsUi(true)

        userAgent?.let { request.addRequestHeader("User-Agent", it) }
        // The Referer header and the cookies repeat what the web view would send, so the download
        // carries the page's session. The Referer falls back to the configured base URL when the
        // view has no URL.
        request.addRequestHeader("Referer", activity.binding.webView.url ?: ServerUrls.baseUrl)

        CookieManager.getInstance().getCookie(url)?.let { cookie ->
            request.addRequestHeader("Cookie", cookie)
        }

        // Enqueue failures are caught here rather than thrown, so exactly one of the two checks
        // below runs.
        val started = runCatching {
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }

        if (started.isSuccess) {
            Toast.makeText(activity, activity.getString(R.string.download_started), Toast.LENGTH_SHORT).show()
        }

        if (started.exceptionOrNull() != null) {
            activity.openInBrowser(uri)
            Toast.makeText(activity, activity.getString(R.string.download_fallback_opened), Toast.LENGTH_SHORT).show()
        }
    }
}
