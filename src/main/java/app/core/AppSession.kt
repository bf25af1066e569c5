package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import app.webview.CallbackTask
import app.webview.MainThreadHandler
import ru.elmelia.mobile.BlypApp
import ru.elmelia.mobile.MainActivity
import webview.Ringer

/**
 * What the page currently shows (chat, ticket, call), so pushes for it can be dropped, and the
 * notification channels the push service posts to.
 */
object AppSession {
    @Volatile
    var activeChatId: String? = null

    @Volatile
    var activeTicketId: String? = null

    @Volatile
    var activeCallId: String? = null

    // Nothing sets it yet; the voice upload then falls back to the server address.
    var accessToken: String? = null

    /**
     * Reads "/messenger?open=X", "/ticket?id=X" and "/calls?incoming=X" (or "call=X") from the
     * route; any other route clears the matching id.
     */
    fun updateRoute(route: String?) {
        // Opaque URIs such as about:blank have no query to read.
        val uri = parseLaunchPath(route)?.takeIf { it.isHierarchical }
        val path = uri?.path?.trimEnd('/')
        fun query(name: String) = uri?.getQueryParameter(name)?.trim()?.takeIf { it.isNotBlank() }
        activeChatId = if (path == "/messenger") query("open") else null
        activeTicketId = if (path == "/ticket") query("id") else null
        activeCallId = if (path == "/calls") query("incoming") ?: query("call") else null
        BlypApp.isCallActive = activeCallId != null
    }

    fun onPageStarted(url: String?) = updateRoute(url)

    /** Relative paths stay relative: "/messenger?open=4" keeps no scheme or host. */
    fun parseLaunchPath(path: String?): Uri? = if (path.isNullOrBlank()) null else Uri.parse(path)

    fun isMessageNotification(payloadType: String?, path: String?): Boolean {
        val type = payloadType.orEmpty()
        return type.contains("message", ignoreCase = true) || type.contains("chat", ignoreCase = true) ||
            path.orEmpty().startsWith("/messenger")
    }

    /**
     * Channel sound can't change after creation, so each sounded channel has a "_silent" twin. The
     * call channel has no sound of its own: the app plays a looping ringtone instead.
     */
    fun ensureNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        fun channel(id: String, name: String, sound: Boolean) =
            NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                if (!sound) {
                    setSound(null, null)
                    enableVibration(false)
                }
            }
        manager.createNotificationChannels(
            listOf(
                channel(CHANNEL_MESSAGES, "Сообщения", true),
                channel(CHANNEL_GENERAL, "Уведомления", true),
                channel("${CHANNEL_MESSAGES}_silent", "Сообщения без звука", false),
                channel("${CHANNEL_GENERAL}_silent", "Уведомления без звука", false),
                NotificationChannel(CHANNEL_CALLS, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(null, null)
                },
            )
        )
    }

    fun callNotificationId(callId: String?): Int = Math.abs(("call-" + callId.orEmpty().trim()).hashCode())

    /** Uses the same tag and id as the push service's call notification for this id. */
    fun cancelCallNotification(context: Context, callId: String?) {
        // Off the main thread (a push) the stop is queued on MainThreadHandler, behind a ringtone
        // start the push service already posted there; Ringer.stop() clears only Ringer.handler.
        if (Looper.myLooper() == Looper.getMainLooper()) Ringer.stop() else MainThreadHandler.handler.post { Ringer.stop() }
        val id = callId.orEmpty().trim()
        NotificationManagerCompat.from(context).cancel("call-$id", callNotificationId(id))
    }

    /**
     * Called from a bridge thread after the page synced its preferences. When the user wants
     * notifications but the system blocks the app (null) or one of its channels, the settings
     * screen for it is opened.
     */
    fun refresh(context: Context) {
        ensureNotificationChannels(context)
        val activity = context as? MainActivity ?: return
        if (!AppForeground.loadPreferences(activity).notificationsEnabled) return
        val manager = NotificationManagerCompat.from(activity)
        val blockedChannel = if (manager.areNotificationsEnabled()) {
            ALL_CHANNELS.firstOrNull {
                manager.getNotificationChannelCompat(it)?.importance == NotificationManagerCompat.IMPORTANCE_NONE
            } ?: return
        } else {
            null
        }
        // The sync runs after every page, so the settings screen is offered once per run only.
        if (blockedPrompted) return
        blockedPrompted = true
        activity.runOnUiThread(CallbackTask(activity, blockedChannel, 2))
    }

    @Volatile
    private var blockedPrompted = false

    private const val CHANNEL_MESSAGES = "blyp_messages_mobile_v12"
    private const val CHANNEL_GENERAL = "blyp_general_mobile_v12"
    private const val CHANNEL_CALLS = "blyp_calls_mobile_loop_v17"
    private val ALL_CHANNELS = listOf(
        CHANNEL_MESSAGES, CHANNEL_GENERAL, "${CHANNEL_MESSAGES}_silent", "${CHANNEL_GENERAL}_silent", CHANNEL_CALLS,
    )
}
