package app.webview

import android.os.Handler
import android.os.Looper

object MainThreadHandler {
    val handler = Handler(Looper.getMainLooper())
}
