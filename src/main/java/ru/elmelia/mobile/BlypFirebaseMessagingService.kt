/*
 * Turns each incoming push into an Android notification, after storing refreshed push tokens in
 * private preferences. onMessageReceived reads title, body, path and type from the payload, then
 * takes one of three routes. Call-ended pushes cancel the call notification. Incoming-call pushes
 * build a call notification with open, answer, decline and dismiss intents. Any other push is
 * dropped if its chat or ticket is already on screen; otherwise it is posted to a sound or silent
 * channel and bundled under one group summary.
 */
package ru.elmelia.mobile

import compat.LongTextStyle
import compat.NotificationAction
import compat.NotificationBuilder
import compat.NotificationHelper
import androidx.core.content.ContextCompat
import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import app.tasks.TaskRunner
import app.webview.MainThreadHandler
import app.core.AppForeground
import app.core.AppSession
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BlypFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The synced flag is reset to false every time a new token arrives.
        getSharedPreferences("blyp_mobile_push", Context.MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .putBoolean("synced", false)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        AppSession.ensureNotificationChannels(this)

        // Title falls back from the notification block to the data map to the app name; a push
        // with no body in either place shows nothing.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"] ?: return
        // rawPath stays null when absent so the call branch can build its own default path, while
        // other pushes open "/".
        val rawPath = message.data["path"] ?: message.data["url"]
        val path = rawPath ?: "/"
        val payloadType = message.data["channel"] ?: message.data["type"]

        val data = message.data
        // This check comes before every branch, so without the permission on Android 13+ even
        // call-ended pushes return here and cancel nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Nulls join as the text "null", and matching is by substring; for example, type
        // "call.incoming" with no channel gives "call.incoming null call.incoming", which selects
        // the incoming-call branch.
        val kind = listOf(data["type"], data["channel"], payloadType).joinToString(" ").lowercase()
        if (kind.contains("call.closed") || kind.contains("call_ended") || kind.contains("call-ended")) {
            // The call id is taken from either key spelling, call_id first.
            AppSession.cancelCallNotification(this, data["call_id"] ?: data["callId"])
            return
        }
        if (kind.contains("call.incoming") || kind.contains("incoming_call")) {
            // An absent or blank id becomes "", which the path, request codes and notification tag
            // then use.
            val callId = data["call_id"]?.trim() ?: ""
            // With no path and call id "42", this gives "/calls?incoming=42"; with no id it gives
            // "/calls".
            val callPath = (rawPath ?: "").ifBlank { if (callId.isNotBlank()) "/calls?incoming=$callId" else "/calls" }
            val openIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("launch_path", callPath)
            }
            val openPending = PendingIntent.getActivity(
                this,
                Math.abs(("call-open-$callId-$callPath").hashCode()),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val answerIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // The answer flag is joined with "&" when a query already exists, for example
                // "/calls?incoming=42&answer=1".
                putExtra("launch_path", if (callPath.contains("?")) "$callPath&answer=1" else "$callPath?answer=1")
            }
            val answerPending = PendingIntent.getActivity(
                this,
                Math.abs(("call-answer-$callId-$callPath").hashCode()),
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val declineIntent = Intent(this, CallActionReceiver::class.java).apply {
                action = "ru.elmelia.mobile.action.DECLINE_CALL"
                putExtra("call_id", callId)
            }
            val declinePending = PendingIntent.getBroadcast(
                this,
                Math.abs(("call-decline-$callId-$callPath").hashCode()),
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val stopRingtoneIntent = Intent(this, CallActionReceiver::class.java).apply {
                action = "ru.elmelia.mobile.action.STOP_CALL_RINGTONE"
                putExtra("call_id", callId)
            }
            val stopRingtonePending = PendingIntent.getBroadcast(
                this,
                Math.abs(("call-dismiss-$callId-$callPath").hashCode()),
                stopRingtoneIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The runnable is posted to the main thread only when sound is enabled; a blank call
            // id is passed as "incoming".
            val soundEnabled = AppForeground.isSoundEnabled(this)
            if (soundEnabled) {
                MainThreadHandler.handler.post(
                    TaskRunner(
                        callId.ifBlank { "incoming" },
                        this,
                        4
                    )
                )
            }

            val callBuilder = NotificationBuilder(this, "blyp_calls_mobile_loop_v17")
            callBuilder.notification.icon = R.drawable.ic_blyp_monochrome
            callBuilder.contentTitle = NotificationBuilder.limitLength(title)
            callBuilder.contentText = NotificationBuilder.limitLength(body)
            val callStyle = LongTextStyle()
            callStyle.bigText = NotificationBuilder.limitLength(body)
            callBuilder.setStyle(callStyle)
            callBuilder.contentIntent = openPending
            // Swiping the notification away sends the stop-ringtone broadcast.
            callBuilder.notification.deleteIntent = stopRingtonePending
            callBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
            callBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, false)
            callBuilder.priority = Notification.PRIORITY_MAX
            callBuilder.category = Notification.CATEGORY_CALL
            callBuilder.visibility = Notification.VISIBILITY_PUBLIC
            callBuilder.actions.add(
                NotificationAction(
                    R.drawable.ic_blyp_monochrome,
                    "Отклонить",
                    declinePending,
                ),
            )
            callBuilder.actions.add(
                NotificationAction(
                    R.drawable.ic_blyp_monochrome,
                    "Ответить",
                    answerPending,
                ),
            )
            // With sound off, the notification is marked silent, in line with the runnable not
            // being posted above.
            if (!soundEnabled) {
                callBuilder.silent = true
            }
            val notification = callBuilder.build()

            // The tag is built from the call id and the id comes from AppSession, so the call
            // notification is keyed per call.
            NotificationHelper(this).show("call-$callId", AppSession.callNotificationId(callId), notification)
            return

        }
        // A blank or missing tag becomes null, so the notification is posted without a tag.
        val messageTag = data["tag"]?.trim()?.takeIf { it.isNotBlank() }

        // Skip the notification when the user already has the matching chat or ticket open.
        if (AppForeground.isInForeground()) {
            // While a call is active in the foreground, every non-call push is dropped.
            if (!AppSession.activeCallId.isNullOrBlank()) {
                return
            }
            val pushType = (data["type"] ?: "").lowercase()
            val pushAction = (data["action"] ?: "").lowercase()
            val launchUri = AppSession.parseLaunchPath(path)
            // The chat id comes from data, or else from a launch path such as "/messenger?open=7";
            // it may end up null.
            val chatIdDuringPush = (data["chat_id"]?.trim() ?: "").ifBlank {
                launchUri?.takeIf { it.path == "/messenger" }?.getQueryParameter("open")
            }
            val ticketIdDuringPush = (data["ticket_id"]?.trim() ?: "").ifBlank {
                launchUri?.takeIf { it.path == "/ticket" }?.getQueryParameter("id")
            }
            val sameActiveVisibleChat = !chatIdDuringPush.isNullOrBlank() && chatIdDuringPush == AppSession.activeChatId
            val sameActiveTicket = !ticketIdDuringPush.isNullOrBlank() && ticketIdDuringPush == AppSession.activeTicketId
            // A ticket push is dropped in the foreground when its action is taken, resolved or
            // reopened, even if another ticket is open, or when it concerns the ticket now shown.
            val ticketUpdate = (pushType.startsWith("ticket.") || !ticketIdDuringPush.isNullOrBlank()) &&
                (setOf("taken", "resolved", "reopened").contains(pushAction) || sameActiveTicket)
            val messageScreenIsVisible = sameActiveVisibleChat || ticketUpdate
            if (messageScreenIsVisible) {
                return
            }
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("launch_path", path)
        }
        val openPending = PendingIntent.getActivity(
            this,
            Math.abs(path.hashCode()),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundEnabled = AppForeground.isSoundEnabled(this)
        val isMessageNotification = AppSession.isMessageNotification(payloadType, path)
        val messageNtfyChannelId = if (isMessageNotification) {
            "blyp_messages_mobile_v12"
        } else {
            "blyp_general_mobile_v12"
        }
        // There are four channel choices. For example, a message push with sound off goes to
        // "blyp_messages_mobile_v12_silent".
        val effectiveNtfyChannelId = if (soundEnabled) {
            messageNtfyChannelId
        } else if (messageNtfyChannelId == "blyp_messages_mobile_v12") {
            "blyp_messages_mobile_v12_silent"
        } else {
            "blyp_general_mobile_v12_silent"
        }

        val ntfyBuilder = NotificationBuilder(this, effectiveNtfyChannelId)
        ntfyBuilder.notification.icon = R.drawable.ic_blyp_monochrome
        ntfyBuilder.contentTitle = NotificationBuilder.limitLength(title)
        ntfyBuilder.contentText = NotificationBuilder.limitLength(body)
        val ntfyStyle = LongTextStyle()
        ntfyStyle.bigText = NotificationBuilder.limitLength(body)
        ntfyBuilder.setStyle(ntfyStyle)
        ntfyBuilder.contentIntent = openPending
        ntfyBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
        ntfyBuilder.priority = Notification.PRIORITY_HIGH
        ntfyBuilder.category = if (isMessageNotification) Notification.CATEGORY_MESSAGE else Notification.CATEGORY_STATUS
        ntfyBuilder.visibility = Notification.VISIBILITY_PUBLIC
        ntfyBuilder.groupKey = "blyp.group.all"

        if (!soundEnabled) {
            ntfyBuilder.silent = true
        }

        // The id hashes title, body, path and tag together, so an identical repeat push replaces
        // the earlier notification instead of adding another.
        NotificationHelper(this).show(
            messageTag,
            Math.abs((title + body + path + messageTag).hashCode()),
            ntfyBuilder.build()
        )

        // Silent group summary that bundles all app notifications.
        val ntfySummaryId = if (soundEnabled) {
            "blyp_messages_mobile_v12"
        } else {
            "blyp_messages_mobile_v12_silent"
        }

        // The summary always uses a messages channel, even for general pushes. Its fixed id 40100
        // means each push reposts one shared summary instead of adding a new one.
        val ntfySummaryBuilder = NotificationBuilder(this, ntfySummaryId)
        ntfySummaryBuilder.notification.icon = R.drawable.ic_blyp_monochrome
        ntfySummaryBuilder.contentTitle = NotificationBuilder.limitLength(getString(R.string.app_name))
        ntfySummaryBuilder.contentText = NotificationBuilder.limitLength(getString(R.string.new_messages))
        ntfySummaryBuilder.groupKey = "blyp.group.all"
        ntfySummaryBuilder.groupSummary = true
        ntfySummaryBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, false)
        ntfySummaryBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, false)
        // Together with silent, this keeps the reposted summary from alerting again.
        ntfySummaryBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        ntfySummaryBuilder.silent = true
        val ntfySummary = ntfySummaryBuilder.build()
        NotificationHelper(this).show(null, 40100, ntfySummary)
    }

}
