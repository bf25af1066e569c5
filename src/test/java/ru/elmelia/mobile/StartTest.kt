/*
 * Drives the app under Robolectric against a local mock server and checks what the start screen
 * shows. A normal start loads /login behind the loading overlay, hides the overlay when the page
 * finishes and turns a newer update answer into a visible card. A 503 server shows the error panel
 * with nothing loaded, and the retry listener loads /login once the server is back. An offer of
 * 1.0.34 leaves the card hidden.
 */
package ru.elmelia.mobile

import android.view.View
import app.webview.MainActivityClickListener
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, which stop
     * shuts down.
     */
    private val server = TestServer()

    @After
    fun stop() = server.server.shutdown()

    @Test
    fun startLoadsLoginAndShowsTheOfferedUpdate() {
        server.routes["/api/mobile/update"] = MockResponse().setBody(
            """{"version":"1.0.35","notes":"Исправления","url":"/downloads/blyp.apk","sha256":"AB","size":3}"""
        )
        val activity = startApp(server).get()
        val webView = activity.binding.webView
        assertEquals(server.url + "/login", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.binding.loadingOverlay.visibility)

        // Robolectric does not run page loads, so the test reports the finish itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, server.url + "/login")
        assertEquals(View.GONE, activity.binding.loadingOverlay.visibility)
        // The update answer arrives on a background thread, so the card is polled for.
        waitUntil { activity.binding.updateCard.visibility == View.VISIBLE }
        assertEquals("Доступна версия 1.0.35", activity.binding.updateTitle.text.toString())
        assertEquals(View.VISIBLE, activity.binding.loginCard.visibility)
    }

    @Test
    fun serverDownShowsErrorPanelAndRetryLoadsOnceUp() {
        server.down = true
        val activity = startApp(server).get()
        assertEquals(View.VISIBLE, activity.binding.errorPanel.visibility)
        assertEquals(null, shadowOf(activity.binding.webView).lastLoadedUrl)

        server.down = false
        MainActivityClickListener(activity, 0).onClick(null)
        waitUntil { shadowOf(activity.binding.webView).lastLoadedUrl == server.url + "/login" }
        assertEquals(View.GONE, activity.binding.errorPanel.visibility)
    }

    @Test
    fun olderOrEqualVersionIsNotOffered() {
        server.routes["/api/mobile/update"] = MockResponse().setBody("""{"version":"1.0.34","url":"/a.apk"}""")
        val activity = startApp(server).get()
        activity.checkForUpdate(true)
        // A positive lastUpdateCheckAt is taken to mean the forced check has finished.
        waitUntil { activity.lastUpdateCheckAt > 0 }
        assertEquals(View.GONE, activity.binding.updateCard.visibility)
    }
}
