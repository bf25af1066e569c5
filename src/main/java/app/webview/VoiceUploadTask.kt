/*
 * Uploads a voice recording as a multipart POST and reports the result to the page through
 * postToWeb. It sends ok true with the stored URL and metadata, or ok false with an error. The
 * HTTP call blocks, so the task must run off the main thread. The recording is deleted whatever
 * the outcome, so a second run finds the file gone.
 */
package app.webview

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

import ru.elmelia.mobile.MainActivity

class VoiceUploadTask(
    private val chatId: Int,
    private val file: File,
    private val uploadUrl: String,
    private val referer: String,
    private val cookie: String?,
    private val activity: MainActivity,
    private val durationMs: Int,
) : Runnable {
    override fun run() {
        try {
            val mediaType = "audio/mp4".toMediaType()
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("chat_id", chatId.toString())
                .addFormDataPart(
                    "file",
                    file.name,
                    file.asRequestBody(mediaType),
                )
                .build()

            val builder = Request.Builder()
                .url(uploadUrl)
                .post(body)
                .header("Referer", referer)

            // A null or blank cookie sends no Cookie header at all.
            cookie
                ?.takeIf { it.isNotBlank() }
                ?.let { builder.header("Cookie", it) }

            activity.httpClient.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A non-2xx status becomes an error such as "upload http 500". A body that is not
                // JSON makes JSONObject throw. Both cases end in the catch below.
                if (!response.isSuccessful) {
                    throw IllegalStateException("upload http ${response.code}")
                }

                val result = JSONObject(raw)
                // Success needs ok true and a non-blank url. Otherwise the server's error text is
                // reported, or "upload failed" when it sends none.
                if (!result.optBoolean("ok") || result.optString("url").isBlank()) {
                    throw IllegalStateException(result.optString("error").ifBlank { "upload failed" })
                }

                activity.postToWeb(
                    JSONObject()
                        .put("ok", true)
                        .put("chat_id", chatId)
                        .put("url", result.optString("url"))
                        .put("file_name", result.optString("file_name", file.name))
                        .put("mime_type", "audio/mp4")
                        .put("duration_ms", durationMs)
                )
            }
        } catch (exc: Exception) {
            activity.postToWeb(
                JSONObject()
                    .put("ok", false)
                    .put("error", exc.message ?: exc.javaClass.simpleName)
            )
        } finally {
            try {
                file.delete()
            } catch (_: Throwable) {
                // a failed cleanup of the recording is ignored
            }
        }
    }
}
