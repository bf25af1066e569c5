package launch

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.elmelia.mobile.BlypApp
import ru.elmelia.mobile.MainActivity

/**
 * The README's start: Android's part only. Saves the server given as -Dblyp.server through the app's
 * own setting, starts BlypApp and MainActivity, runs the main looper, finishes each page the WebView
 * loads as a WebView would, and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as BlypApp
        val server = System.getProperty("blyp.server") ?: "http://127.0.0.1:8765"
        app.getSharedPreferences("blyp_server_config", Context.MODE_PRIVATE).edit().putString("base_url", server).commit()
        app.onCreate()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.elmelia.mobile.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.binding.webView
        var finished: String? = null
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val loaded = shadowOf(webView).lastLoadedUrl
            if (loaded != null && loaded != finished) {
                finished = loaded
                shadowOf(webView).webViewClient.onPageFinished(webView, loaded)
            }
            Thread.sleep(50)
        }
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        val b = activity.binding
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("Loading overlay: ${shown(b.loadingOverlay)}")
        println("Error panel: ${shown(b.errorPanel)}")
        println("Login card: ${shown(b.loginCard)} — ${b.serverText.text}")
        println("Update card: ${shown(b.updateCard)} — ${b.updateTitle.text} / ${b.updateMessage.text} / [${b.updateButton.text}]")
    }
}
