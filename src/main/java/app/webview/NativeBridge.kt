/*
 * Exposes properties and methods to the page's JavaScript and turns each call into work on the
 * MainActivity: session and notification-preference updates, messages, keyboard and dialogs, voice
 * recording, external links and call audio. JavaScript calls arrive on a WebView background
 * thread, so work that touches views is posted with runOnUiThread, and openExternalUrl waits
 * briefly for its result. Voice capture uses the activity's recorder and recordingFile fields as
 * shared state. startNativeVoiceCapture fills them, and finishNativeVoiceCapture takes and clears
 * them, stops the recorder and passes a non-empty file to a VoiceUploadTask thread. Call audio
 * saves the earlier audio mode once, requests focus and applies the activity's stored route.
 */
package app.webview

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

import app.core.AppForeground
import app.core.AppSession
import ru.elmelia.mobile.BlypApp
import ru.elmelia.mobile.MainActivity

internal class NativeBridge(private val activity: MainActivity) {
    @get:JavascriptInterface
    val serverUrl: String
        get() = ServerUrls.baseUrl

    /**
     * Returns a JSON string in which name, version and channel are fixed. Architecture is the
     * first supported ABI, or an empty string if the device reports none.
     */
    @get:JavascriptInterface
    val appInfo: String
        get() = JSONObject()
                .put("name", "Blyp")
                .put("version", "1.0.34")
                .put("platform", "android")
                .put("architecture", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
                .put("channel", "stable")
                .toString()

    @JavascriptInterface
    fun onRouteChanged(route: String?) {
        AppSession.updateRoute(route)
        // Push retries are scheduled only when AppForeground.shouldRefresh approves, given the
        // activity's updateTimeoutMs.
        if (AppForeground.shouldRefresh(activity, activity.updateTimeoutMs)) {
            activity.schedulePushRetries(true)
        }
        // Presence is "online" while the app is in the foreground and "away" otherwise.
        activity.sendPresence(if (BlypApp.isForeground) "online" else "away")
    }

    @JavascriptInterface
    fun onLoginSuccess() {
        activity.schedulePushRetries(true)
        activity.sendPresence(if (BlypApp.isForeground) "online" else "away")
    }

    @JavascriptInterface
    fun onPushRegistrationResult(result: String?) {
        // CallbackTask runs on the UI thread because this method is called on a background thread.
        activity.runOnUiThread {
            CallbackTask(result, activity).run()
        }
    }

    @JavascriptInterface
    fun onPreferencesSync(rawPreferences: String?) {
        // A null, blank or unparseable payload skips the write, but AppSession.refresh below still
        // runs.
        if (!rawPreferences.isNullOrBlank()) {
            runCatching { JSONObject(rawPreferences) }.getOrNull()?.let { preferences ->
                val current = AppForeground.loadPreferences(activity)
                // Each key missing from the payload keeps its stored value. For example,
                // {"notificationSound":false} changes only the sound flag.
                val enabled = preferences.optBoolean("notificationsEnabled", current.notificationsEnabled)
                val sound = preferences.optBoolean("notificationSound", current.notificationSound)
                val quietEnabled = preferences.optBoolean("quietHoursEnabled", current.quietHoursEnabled)
                val quietStart = AppForeground.normalizeTime(
                        preferences.optString("quietHoursStart", current.quietHoursStart),
                        current.quietHoursStart)
                val quietEnd = AppForeground.normalizeTime(
                        preferences.optString("quietHoursEnd", current.quietHoursEnd),
                        current.quietHoursEnd)
                activity.getSharedPreferences("blyp_notification_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("notifications_enabled", enabled)
                        .putBoolean("notification_sound", sound)
                        .putBoolean("quiet_hours_enabled", quietEnabled)
                        .putString("quiet_hours_start", AppForeground.normalizeTime(quietStart, "22:00"))
                        .putString("quiet_hours_end", AppForeground.normalizeTime(quietEnd, "08:00"))
                        .apply()
                // Turning notifications off also removes every notification this app has already
                // posted.
                if (!enabled) {
                    NotificationManagerCompat.from(activity).cancelAll()
                }
            }
        }
        AppSession.refresh(activity)
    }

    @JavascriptInterface
    fun showTransientMessage(message: String?) {
        // A null message becomes empty. After trimming, a blank message posts nothing.
        val normalized = message?.trim() ?: ""
        if (normalized.isBlank()) {
            return
        }
        activity.runOnUiThread {
            CallbackTask(activity, normalized, 3).run()
        }
    }

    @JavascriptInterface
    fun hideSoftKeyboard() {
        activity.runOnUiThread {
            val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(activity.binding.webView.windowToken, 0)
        }
    }

    @JavascriptInterface
    fun openServerSettings() {
        activity.runOnUiThread {
            activity.showUrlDialog()
        }
    }

    @JavascriptInterface
    fun pauseNativeVoiceCapture() {
        // Any exception thrown here is swallowed, for example when no recorder is recording.
        runCatching {
            activity.recorder?.pause()
        }
    }

    @JavascriptInterface
    fun resumeNativeVoiceCapture() {
        runCatching {
            activity.recorder?.resume()
        }
    }

    @JavascriptInterface
    fun cancelNativeVoiceCapture() {
        // Cancel and release both end in the same activity call.
        activity.releaseRecorder()
    }

    @JavascriptInterface
    fun releaseNativeVoiceCapture() {
        activity.releaseRecorder()
    }

    @JavascriptInterface
    fun cancelIncomingCallNotification(callId: String?) {
        activity.runOnUiThread {
            AppSession.cancelCallNotification(activity, callId)
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun finishNativeVoiceCapture(messageId: String?, send: Boolean, durationMs: Int) {
        // A missing or non-numeric id becomes 0. That later sends the file to deletion instead of
        // upload.
        val id = messageId?.toIntOrNull() ?: 0
        val recorder = activity.recorder
        val file = activity.recordingFile
        // The fields are cleared before stop, so any later call finds no active recording, even if
        // stop fails.
        activity.recorder = null
        activity.recordingFile = null
        if (recorder == null || file == null) {
            if (send) {
                // Failures are reported to the page only when a send was requested. A plain
                // discard fails silently.
                activity.postToWeb(JSONObject().put("ok", false).put("error", "recording not ready"))
            }
            return
        }
        try {
            // MediaRecorder.stop throws when no valid audio was captured, for example when it is
            // stopped right after start. The recorder and file are then torn down and the error
            // text is posted.
            recorder.stop()
        } catch (error: Exception) {
            runCatching {
                recorder.reset()
            }
            runCatching {
                recorder.release()
            }
            runCatching {
                file.delete()
            }
            if (send) {
                activity.postToWeb(JSONObject().put("ok", false).put("error", error.message ?: error.javaClass.simpleName))
            }
            return
        }
        runCatching {
            recorder.reset()
        }
        runCatching {
            recorder.release()
        }
        // Discards, non-positive ids and missing or empty files all end here with the file deleted
        // and nothing posted.
        if (!send || id <= 0 || !file.exists() || file.length() <= 0L) {
            runCatching {
                file.delete()
            }
            return
        }
        // A negative duration is clamped, so -5 becomes 0.
        val safeDuration = if (durationMs < 0) 0 else durationMs
        val uploadToken = AppSession.accessToken ?: ServerUrls.baseUrl
        val uploadUrl = ServerUrls.resolveUrl("/admin/chat/upload-media")
        // Cookies for the upload URL are read here and handed, with the token, to the upload
        // thread.
        val cookies = CookieManager.getInstance().getCookie(uploadUrl)
        Thread(
                VoiceUploadTask(id, file, uploadUrl, uploadToken, cookies, activity, safeDuration))
                .start()
    }

    @JavascriptInterface
    fun prepareVoiceRecording() {
        activity.runOnUiThread {
            MainPermissionCoordinator.ensureMicrophoneAndCameraForMessenger(activity)
        }
    }

    @JavascriptInterface
    fun openExternalUrl(rawUrl: String?): Boolean {
        // A null URL parses as an empty string with no scheme, so the method returns false.
        val normalized = rawUrl?.trim()
        val uri = runCatching {
            Uri.parse(normalized ?: "")
        }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        if (!listOf("http", "https").contains(scheme)) {
            return false
        }
        // On the main thread the browser opens directly. Posting and then waiting there would
        // block the very thread that must run the posted block.
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.openInBrowser(uri)
        } else {
            val completed = CountDownLatch(1)
            val result = AtomicBoolean(false)
            activity.runOnUiThread {
                result.set(activity.openInBrowser(uri))
                completed.countDown()
            }
            runCatching {
                // If the UI block has not finished within 2 seconds, or the wait is interrupted,
                // the result is false.
                completed.await(2, TimeUnit.SECONDS) && result.get()
            }.getOrDefault(false)
        }
    }

    @JavascriptInterface
    fun prepareWebRtcCallAudio(): String {
        return try {
            // Any voice recording is released first so that it does not hold the microphone during
            // the call.
            activity.releaseRecorder()
            val audioManager = activity.getSystemService(AudioManager::class.java)
            // The mode and speaker state from before the call are saved only on the first change.
            // Repeated calls therefore keep the original values, not the in-call mode.
            if (!activity.audioModeChanged) {
                activity.previousAudioMode = audioManager?.mode
                activity.previousSpeakerphoneOn = audioManager?.isSpeakerphoneOn
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioManager != null) {
                    // Requests transient focus for voice communication with speech content and
                    // refuses delayed gain.
                    val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(
                            AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()).setAcceptsDelayedFocusGain(false).build()
                    audioManager.requestAudioFocus(focusRequest)
                    // The request is kept on the activity, the only place it stays referenced
                    // after this method returns.
                    activity.audioFocusRequest = focusRequest
                }
            } else {
                @Suppress("DEPRECATION")
                audioManager?.requestAudioFocus(null, 0, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.setMicrophoneMute(false)
            activity.audioModeChanged = true
            // The stored route is applied again after the mode switch, and its string becomes this
            // method's result. On an exception, the error message is returned instead.
            activity.setAudioRoute(activity.audioRoute)
        } catch (error: Exception) {
            error.message ?: error.javaClass.simpleName
        }
    }

    @JavascriptInterface
    fun setWebRtcCallAudioOutput(route: String?): String {
        // Returns whatever status string setAudioRoute produces for the requested route.
        return activity.setAudioRoute(route)
    }

    @JavascriptInterface
    fun finishWebRtcCallAudio() {
        activity.interruptAudio()
    }

    @JavascriptInterface
    fun startNativeVoiceCapture(): String {
        // Without microphone permission, the permission request runs on the UI thread. The caller
        // gets a user-facing message instead of "ok".
        if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread {
                MainPermissionCoordinator.ensureMicrophone(activity)
            }
            return "Разрешите доступ к микрофону"
        }
        var file: File? = null
        var recorder: MediaRecorder? = null
        return try {
            activity.releaseRecorder()
            // The result of mkdirs is ignored. If the directory cannot be created, createTempFile
            // throws and the catch below handles it.
            val directory = File(activity.cacheDir, "voice-recordings").also { it.mkdirs() }
            file = File.createTempFile("blyp_voice_", ".m4a", directory)
            recorder = MediaRecorder()
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Records AAC at 128 kbps and 44.1 kHz in an MPEG-4 container, which matches the .m4a
            // suffix.
            recorder.setAudioEncodingBitRate(128000)
            recorder.setAudioSamplingRate(44100)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            // The activity receives the recorder and file only after start succeeds, so
            // finishNativeVoiceCapture never sees one that is not recording.
            activity.recordingFile = file
            activity.recorder = recorder
            "ok"
        } catch (error: Exception) {
            // A recorder that failed before start is not the activity's yet: release it and its file here.
            recorder?.release()
            file?.delete()
            // releaseRecorder still runs in case it must clear anything left on the activity.
            activity.releaseRecorder()
            error.message ?: error.javaClass.simpleName
        }
    }
}
