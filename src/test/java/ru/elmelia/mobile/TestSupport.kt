/*
 * Gives the Robolectric tests a MockWebServer dispatcher, a way to start MainActivity pointed at
 * it, and main-looper polling. Work from background threads only shows up once the main looper
 * runs, which is why waitUntil and idleFor drive it.
 */
package ru.elmelia.mobile

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import app.webview.ServerUrls
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * A server that answers every page, and whatever a test puts in [routes] by path.
 */
class TestServer : Dispatcher() {
    val server = MockWebServer()
    /**
     * The full path with its query is tried first, then the path alone. For example, a request for
     * "/api/mobile/update?v=1" falls back to a route stored under "/api/mobile/update".
     */
    val routes = HashMap<String, MockResponse>()
    /**
     * Volatile because the test thread flips it while the server's own threads read it in
     * dispatch.
     */
    @Volatile var down = false
    val url: String get() = server.url("/").toString().trimEnd('/')

    init {
        server.dispatcher = this
        server.start()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // This check comes first, so HEAD requests also get 503 while the server is down.
        if (down) return MockResponse().setResponseCode(503)
        // a HEAD answer with a body would corrupt the kept-alive connection
        if (request.method == "HEAD") return MockResponse()
        return routes[request.path] ?: routes[request.requestUrl?.encodedPath] ?: MockResponse().setBody("<html></html>")
    }
}

/**
 * Starts the app as Android would, pointed at [server] through the saved-server setting.
 */
fun startApp(server: TestServer, intent: Intent? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication() as BlypApp
    // The commit writes the preference synchronously, so the value is stored before onCreate and
    // the activity run.
    app.getSharedPreferences("blyp_server_config", Context.MODE_PRIVATE).edit().putString("base_url", server.url).commit()
    // This field is given a host other than the mock server, so URLs asserted under server.url
    // show the saved preference took effect.
    ServerUrls.baseUrl = "https://server.example"
    app.onCreate()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.elmelia.mobile.androidx-startup")
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val webView = controller.get().binding.webView
    // A visibility of 0 is View.VISIBLE, so this returns after either a load or the error panel.
    waitUntil { shadowOf(webView).lastLoadedUrl != null || controller.get().binding.errorPanel.visibility == 0 }
    return controller
}

/**
 * Runs the main looper until [condition] holds: background threads post their results there.
 */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is checked before the deadline, so one that holds on the final pass still
        // succeeds. Otherwise an IllegalStateException is thrown.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
