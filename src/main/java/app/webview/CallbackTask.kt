/*
 * Runs a callback chosen by an integer kind and is posted as a Runnable. It can pass a
 * voice-upload result into the page's JavaScript, finish a push registration by storing its
 * outcome in the "blyp_mobile_push" preferences, open the notification channel help, or show a
 * short toast for any other kind. Both push outcomes clear RegistrationGuard.inProgress first.
 */
package app.webview

import android.content.Context
import android.util.Log
import android.widget.Toast

import common.RegistrationGuard
import common.openNotificationChannelsHelp

import ru.elmelia.mobile.MainActivity

class CallbackTask(
    private val activity: MainActivity,
    private val payload: String?,
    private val kind: Int,
) : Runnable {
    /**
     * The two-argument form always builds a push-registration callback.
     */
    constructor(payload: String?, activity: MainActivity) : this(activity, payload, KIND_PUSH_REGISTER)

    override fun run() {
        when (kind) {
            KIND_VOICE_UPLOAD -> {
                // The payload is inserted as the argument text, so it must already be a JavaScript
                // literal such as JSON. The && guard skips the call when the page has no handler.
                activity.binding.webView.evaluateJavascript(
                    "window.__blypNativeVoiceUploadResult && window.__blypNativeVoiceUploadResult($payload);",
                    null,
                )
            }
            KIND_PUSH_REGISTER -> {
                // Only an exact, case-sensitive "ok" after trimming counts as success. " ok "
                // succeeds, while "OK" or a null payload takes the failure branch and calls
                // registerPushToken(false).
                val status = payload.orEmpty().trim()
                val ok = status.equals("ok", ignoreCase = false)
                if (ok) {
                    RegistrationGuard.inProgress = false
                    activity.getSharedPreferences("blyp_mobile_push", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("synced", true)
                        .putLong("synced_at", System.currentTimeMillis())
                        .apply()
                    activity.onPushSynced()
                } else {
                    RegistrationGuard.inProgress = false
                    activity.getSharedPreferences("blyp_mobile_push", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("synced", false)
                        .apply()
                    Log.w("BLYP", "push registration failed: $status")
                    activity.registerPushToken(false)
                }
            }
            KIND_NOTIFICATION_CHANNELS -> openNotificationChannelsHelp(activity, payload)
            else -> Toast.makeText(activity, payload!!.take(140), Toast.LENGTH_SHORT).show()
        }
    }

    private companion object {
        private const val KIND_VOICE_UPLOAD = 0
        private const val KIND_PUSH_REGISTER = 1
        private const val KIND_NOTIFICATION_CHANNELS = 2
    }
}
