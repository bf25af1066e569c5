package app.webview

import android.util.Log
import android.webkit.CookieManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Reports the user's presence ("online", "away", ...) to the server with the page's session
 * cookies. Sending is queued on OkHttp's threads, so any thread may call publishStatus.
 */
object StatusTracker {
    @Volatile
    var currentStatus = ""

    private val client by lazy { OkHttpClient() }

    fun publishStatus() {
        val status = currentStatus
        // Nothing has been reported yet.
        if (status.isBlank()) return
        runCatching {
            val url = ServerUrls.resolveUrl("/api/mobile/presence")
            val body = JSONObject().put("status", status).toString().toRequestBody("application/json".toMediaType())
            val builder = Request.Builder().url(url).post(body)
            // The server knows the user only by the WebView's session cookie.
            CookieManager.getInstance().getCookie(url)?.let { builder.header("Cookie", it) }
            client.newCall(builder.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("BLYP", "presence failed: ${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!it.isSuccessful) Log.w("BLYP", "presence rejected: ${it.code}")
                    }
                }
            })
        }.onFailure { Log.w("BLYP", "presence not sent: ${it.message}") }
    }
}
