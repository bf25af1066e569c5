/*
 * Drives the main activity's WebView client and server dialog against a local test server, then
 * checks what the activity loads, launches or shows. Tests build fake WebResourceRequest objects,
 * call the client's callbacks in the order a WebView would, and read the results back through
 * Robolectric shadows. The activity starts lazily on first use, and the server is shut down after
 * every test.
 */
package ru.elmelia.mobile

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import app.webview.MainActivityClickListener
import app.webview.ServerUrls
import app.webview.StatusTracker
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val server = TestServer()

    /**
     * Started on first access inside a test. The launch path test never reads it, so only that
     * test's own controller runs there.
     */
    private val activity by lazy { startApp(server).get() }
    private val webView get() = activity.binding.webView
    private val client get() = shadowOf(webView).webViewClient

    @After
    fun stop() = server.server.shutdown()

    /**
     * The defaults describe an ordinary tapped GET link in the main frame, and each call changes
     * one flag to reach another branch.
     */
    private fun request(url: String, main: Boolean = true, gesture: Boolean = true, method: String = "GET") =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    /**
     * True means the client took the navigation over itself by loading, launching or blocking it.
     * False leaves the load to the WebView.
     */
    private fun go(request: WebResourceRequest) = client.shouldOverrideUrlLoading(webView, request)

    @Test
    fun serverLinksLoadAfterHealthCheckAndForeignOnesLeaveTheApp() {
        assertTrue(go(request(server.url + "/messenger")))
        // The load does not happen inside the call that answered true, so the test polls until the
        // page is the last loaded URL.
        waitUntil { shadowOf(webView).lastLoadedUrl == server.url + "/messenger" }
        // POST requests and subframe requests to the server are left to the WebView.
        assertFalse(go(request(server.url + "/login", method = "POST")))
        assertFalse(go(request(server.url + "/frame", main = false)))

        assertTrue(go(request("https://example.com/doc")))
        // nextStartedActivity removes the launch from the queue, so the null check below concerns
        // only the gestureless link.
        assertEquals(Uri.parse("https://example.com/doc"), shadowOf(activity).nextStartedActivity.data)
        // Without a user gesture, the foreign link is still taken over, but nothing is launched.
        assertTrue(go(request("https://evil.example/", gesture = false)))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.VISIBLE, activity.binding.errorPanel.visibility)
    }

    @Test
    fun mainFrameFailuresShowTheErrorPanelButClientErrorsShowAsSent() {
        val page = request(server.url + "/tickets")
        // Runs one full start, failure and finish cycle, then reports whether the error panel ends
        // up visible.
        fun shows(fail: () -> Unit): Boolean {
            client.onPageStarted(webView, page.url.toString(), null)
            fail()
            client.onPageFinished(webView, page.url.toString())
            return activity.binding.errorPanel.visibility == View.VISIBLE
        }
        val lost = object : WebResourceError() {
            override fun getErrorCode() = ERROR_CONNECT
            override fun getDescription() = "lost"
        }
        fun http(code: Int) =
            client.onReceivedHttpError(webView, page, WebResourceResponse("text/html", "utf-8", code, "x", null, null))
        // The cases that must not show the panel come first, so they don't rely on a new page
        // start hiding a panel left by an earlier case. A 404 on the page keeps the page, while a
        // 502 shows the panel.
        assertFalse(shows { http(404) })
        // A connection loss on a subresource such as a stylesheet leaves the page alone, but the
        // same error on the page request shows the panel.
        assertFalse(shows { client.onReceivedError(webView, request(server.url + "/a.css", main = false), lost) })
        assertTrue(shows { http(502) })
        assertTrue(shows { client.onReceivedError(webView, page, lost) })
        val ssl = SslErrorHandler()
        assertTrue(shows { client.onReceivedSslError(webView, ssl, SslError(SslError.SSL_EXPIRED, SslCertificate("a", "b", "", ""))) })
        // Besides showing the panel, the certificate error must be cancelled rather than
        // proceeded.
        assertTrue(shadowOf(ssl).wasCancelCalled())
    }

    @Test
    fun finishedPagesGetScriptsPresenceAndTheLoginCardOnlyOnLogin() {
        // StatusTracker keeps static state, so it is set to a known value before pages report
        // presence.
        StatusTracker.currentStatus = ""
        client.onPageStarted(webView, server.url + "/messenger", null)
        // A start on a foreign address must not replace the URL recorded for the server page.
        client.onPageStarted(webView, "https://other.example/x", null)
        assertEquals(server.url + "/messenger", activity.currentUrl)

        client.onPageFinished(webView, server.url + "/messenger")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("BlypNative.onPreferencesSync"))
        assertEquals(View.GONE, activity.binding.loginCard.visibility)
        // Presence is sent after a delay, so the looper is advanced 800 ms before waiting for the
        // request.
        idleFor(800)
        assertNotNull(server.awaitRequest("/api/mobile/presence"))

        // The login path also matches with a trailing slash, and only there do the login card and
        // the server address appear.
        client.onPageFinished(webView, server.url + "/login/")
        assertEquals(View.VISIBLE, activity.binding.loginCard.visibility)
        assertEquals("Сервер: " + server.url, activity.binding.serverText.text.toString())
    }

    @Test
    fun badServerAddressesKeepTheDialogOpenWithTheReason() {
        // Listener id 1 opens the server address dialog, prefilled with the current base URL.
        MainActivityClickListener(activity, 1).onClick(null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val field = shadowOf(dialog).view as EditText
        assertEquals(server.url, field.text.toString())
        // Each bad input gets its own error on the field: blank text, a scheme other than http or
        // https, and credentials in the address. The dialog stays open after every press of the
        // positive button.
        for ((input, reason) in listOf(
            " " to "Адрес сервера не указан",
            "ftp://files.example" to "Допустимы только адреса http:// и https://",
            "https://user:pw@evil.example" to "Логин и пароль нельзя указывать в адресе сервера",
        )) {
            field.setText(input)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(reason, field.error?.toString())
            assertTrue(dialog.isShowing)
        }
        assertEquals(server.url, ServerUrls.baseUrl)
    }

    @Test
    fun savedServerReplacesTheOldOneNowAndAtNextStart() {
        val next = TestServer()
        CookieManager.getInstance().setCookie(server.url, "sid=old")
        MainActivityClickListener(activity, 1).onClick(null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(" ${next.url}/admin/ ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        waitUntil { shadowOf(activity.binding.webView).lastLoadedUrl == next.url + "/login" }
        // Switching servers clears the cookie set for the old one.
        assertNull(CookieManager.getInstance().getCookie(server.url))
        assertNotNull(next.awaitRequest("/api/mobile/update"))

        // Overwriting the in-memory base URL and rerunning onCreate shows that the saved address
        // is read again at start and wins.
        ServerUrls.baseUrl = "https://server.example"
        (RuntimeEnvironment.getApplication() as BlypApp).onCreate()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { shadowOf(again.binding.webView).lastLoadedUrl == next.url + "/login" }
        next.server.shutdown()
    }

    @Test
    fun launchPathOpensOnTheServerAtStartAndWhenRunning() {
        val controller = startApp(server, Intent().putExtra("launch_path", "/messenger?open=5"))
        val webView = controller.get().binding.webView
        assertEquals(server.url + "/messenger?open=5", shadowOf(webView).lastLoadedUrl)
        // A path without a leading slash, sent to a running activity, gets one added, so calls
        // becomes /calls.
        controller.newIntent(Intent().putExtra("launch_path", "calls"))
        waitUntil { shadowOf(webView).lastLoadedUrl == server.url + "/calls" }
    }
}
