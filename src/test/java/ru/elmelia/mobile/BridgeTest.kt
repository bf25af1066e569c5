/*
 * Robolectric tests that drive the app's JavaScript bridge the way the page would. Each test
 * starts the app against a TestServer and takes the NativeBridge registered on the WebView. It
 * calls bridge methods from a background thread through fromPage. Answers sent back to the page
 * are read from the last evaluated JavaScript, and uploads are checked on the mock server. The
 * activity is created lazily on first use, so cookies and routes set at the start of a test are in
 * place when the app starts. The server is shut down after each test.
 */
package ru.elmelia.mobile

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import app.core.AppSession
import app.webview.NativeBridge
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val server = TestServer()
    private val activity by lazy { startApp(server).get() }
    /**
     * The object the app registered under the name the page uses, so calls go through the same
     * instance the page would reach.
     */
    private val bridge by lazy { shadowOf(activity.binding.webView).getJavascriptInterface("BlypNative") as NativeBridge }

    @After
    fun stop() = server.server.shutdown()

    /**
     * Page calls arrive off the main thread, so the call runs on a fresh thread. After it
     * completes, idleFor(0) runs the main-thread work it queued before the result is returned.
     */
    private fun <T> fromPage(call: NativeBridge.() -> T): T {
        val page = bridge
        val task = FutureTask { page.call() }
        Thread(task).start()
        waitUntil { task.isDone }
        idleFor(0)
        return task.get()
    }

    /**
     * Waits for a script containing UploadResult( and parses its argument. For example, a script
     * ending UploadResult({"ok":true}); yields that object.
     */
    private fun pageResult(): JSONObject {
        val js = { shadowOf(activity.binding.webView).lastEvaluatedJavascript.orEmpty() }
        waitUntil { js().contains("UploadResult(") }
        return JSONObject(js().substringAfter("UploadResult(").removeSuffix(");")).also {
            // so the next wait sees only a newer result
            activity.binding.webView.evaluateJavascript("", null)
        }
    }

    private val permissions get() = shadowOf(activity.application)
    /**
     * The permissions named in the activity's most recent runtime permission request.
     */
    private fun asked() = shadowOf(activity).lastRequestedPermission.requestedPermissions

    /**
     * Writes 64 bytes so finishing has a non-empty file to upload. The !! fails the test if
     * capture did not create a recording file.
     */
    private fun record(): File {
        permissions.grantPermissions(RECORD_AUDIO)
        assertEquals("ok", fromPage { startNativeVoiceCapture() })
        return activity.recordingFile!!.also { it.writeBytes(ByteArray(64)) }
    }

    @Test
    fun bridgeCallsReachTheApp() {
        assertEquals(server.url, bridge.serverUrl)
        assertEquals("android", JSONObject(bridge.appInfo).getString("platform"))
        fromPage { onRouteChanged(server.url + "/messenger?open=7") }
        assertEquals("7", AppSession.activeChatId)

        // Text is trimmed and blank text shows nothing, so only one toast is counted.
        fromPage { showTransientMessage("  Сохранено ") }
        fromPage { showTransientMessage(" ") }
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())

        assertTrue(fromPage { openExternalUrl(" HTTPS://example.com/a ") })
        assertEquals("example.com", shadowOf(activity).nextStartedActivity.data!!.host)
        assertFalse(fromPage { openExternalUrl("intent://example.com") })

        val notifications = activity.getSystemService(NotificationManager::class.java)
        // Posted with tag call-5 and the app's id for call 5, so cancelling by call id must match
        // both.
        notifications.notify("call-5", AppSession.callNotificationId("5"), Notification.Builder(activity, "x").build())
        fromPage { cancelIncomingCallNotification("5") }
        assertEquals(0, shadowOf(notifications).allNotifications.size)

        fromPage { openServerSettings() }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun voiceCaptureWithoutMicrophoneAsksForIt() {
        permissions.denyPermissions(RECORD_AUDIO, CAMERA)
        assertEquals("Разрешите доступ к микрофону", fromPage { startNativeVoiceCapture() })
        assertArrayEquals(arrayOf(RECORD_AUDIO), asked())
        // With the microphone still denied, preparing asks for the microphone and the camera
        // together.
        fromPage { prepareVoiceRecording() }
        assertArrayEquals(arrayOf(RECORD_AUDIO, CAMERA), asked())
    }

    @Test
    fun sentVoiceMessageIsUploadedAndThePageGetsItsAddress() {
        CookieManager.getInstance().setCookie(server.url, "sid=s1")
        server.routes["/admin/chat/upload-media"] =
            MockResponse().setBody("""{"ok":true,"url":"/media/v.m4a","file_name":"v.m4a"}""")
        val file = record()
        // Chat 12 with a 3400 ms duration. The upload must carry the session cookie and the chat
        // id, and the local file is deleted afterwards.
        fromPage { finishNativeVoiceCapture("12", true, 3400) }
        val upload = server.awaitRequest("/admin/chat/upload-media")!!
        assertEquals("sid=s1", upload.getHeader("Cookie"))
        // Takes the text after the chat_id part's blank line. For example,
        // name="chat_id"\r\n\r\n12\r\n-- must start with 12 and CRLF.
        assertTrue(upload.body.readUtf8().substringAfter("name=\"chat_id\"").substringAfter("\r\n\r\n").startsWith("12\r\n"))
        val result = pageResult()
        assertEquals("true 12 /media/v.m4a v.m4a audio/mp4 3400",
            listOf("ok", "chat_id", "url", "file_name", "mime_type", "duration_ms").joinToString(" ") { result.getString(it) })
        assertFalse(file.exists())
    }

    @Test
    fun failedOrUnsentVoiceMessagesReachNoChat() {
        // No recording exists yet, so finishing reports an error instead of uploading.
        fromPage { finishNativeVoiceCapture("12", true, 0) }
        assertEquals("recording not ready", pageResult().getString("error"))

        server.routes["/admin/chat/upload-media"] = MockResponse().setResponseCode(500)
        record()
        fromPage { finishNativeVoiceCapture("12", true, 0) }
        assertEquals("false upload http 500", pageResult().let { "${it.getBoolean("ok")} ${it.getString("error")}" })

        val unsent = record()
        // Passing false discards the recording without a successful upload.
        fromPage { finishNativeVoiceCapture("12", false, 0) }
        assertFalse(unsent.exists())
    }

    @Test
    fun callAudioIsTakenAndPutBack() {
        val audio = activity.getSystemService(AudioManager::class.java)
        audio.mode = AudioManager.MODE_NORMAL
        audio.isSpeakerphoneOn = false
        // Starting from normal mode with the speaker off, call audio picks the earpiece, enters
        // communication mode and takes transient focus.
        assertEquals("earpiece", bridge.prepareWebRtcCallAudio())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).lastAudioFocusRequest.durationHint)
        // The output name is trimmed and matched regardless of case, and a later prepare keeps the
        // chosen speaker.
        assertEquals("speaker", bridge.setWebRtcCallAudioOutput(" Speaker"))
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals("speaker", bridge.prepareWebRtcCallAudio())

        // Finishing restores normal mode and speaker off, and it abandons the same focus request
        // it took.
        bridge.finishWebRtcCallAudio()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        assertSame(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
    }

    /**
     * A stand-alone PermissionRequest that records whether the page was granted or denied.
     */
    private class Request(vararg val asked: String) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.EMPTY
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun pagePermissionRequestsAreGrantedWhenHeldAndAskedOtherwise() {
        permissions.grantPermissions(RECORD_AUDIO)
        permissions.denyPermissions(CAMERA)
        val chrome = shadowOf(activity.binding.webView).webChromeClient
        // A leftover recording must be deleted when the page asks for the microphone.
        val unsent = File(activity.cacheDir, "voice.m4a").also { it.writeText("x") }
        activity.recordingFile = unsent
        val audio = Request(RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(audio)
        assertFalse(unsent.exists())
        assertNull(audio.answer)
        // The grant arrives only after 250 ms of looper time, not during the callback.
        idleFor(250)
        assertEquals("granted", audio.answer)

        fun ask() = Request(RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        // Delivers a CAMERA grant for the latest request code, as the system dialog's result
        // would.
        fun answer() = shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", shadowOf(activity).lastRequestedPermission.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        val first = ask()
        assertArrayEquals(arrayOf(CAMERA), asked())
        val second = ask()
        // A second request made while the system prompt is open leaves both requests denied.
        assertEquals("denied denied", "${first.answer} ${second.answer}")
        answer()
        val third = ask()
        answer()
        // The third request gets its own prompt, and granting that prompt grants the request.
        assertEquals("granted", third.answer)
    }
}

/**
 * Skips requests to other paths. It returns null once nothing arrives for 3 seconds, so a missing
 * upload fails at !! instead of hanging.
 */
fun TestServer.awaitRequest(path: String): RecordedRequest? {
    while (true) {
        val got = server.takeRequest(3, TimeUnit.SECONDS) ?: return null
        if (got.path == path) return got
    }
}
