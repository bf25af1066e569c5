/*
 * Feeds data-only messages to the messaging service and checks the notifications, channels, tap
 * targets and call ringing it produces. Results are read from the shadow NotificationManager, call
 * notifications by tag call-<id> and AppSession.callNotificationId, and ringing from the static
 * Ringer. Each test starts in the background with permission granted, no route and no ringer.
 * MediaPlayer reports 60 s of media so the ringtone can be prepared.
 */
package ru.elmelia.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import app.core.AppSession
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import webview.Ringer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val prefs get() = app.getSharedPreferences("blyp_notification_preferences", Context.MODE_PRIVATE)
    private val service by lazy { Robolectric.buildService(BlypFirebaseMessagingService::class.java).create().get() }

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

    private fun path(intent: PendingIntent) = shadowOf(intent).savedIntent.getStringExtra("launch_path")

    private fun byText(text: String) = shown.allNotifications.first { it.extras.getString(Notification.EXTRA_TEXT) == text }

    private fun call(id: String) = shown.getNotification("call-$id", AppSession.callNotificationId(id))

    @Before
    fun reset() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        BlypApp.isForeground = false
        AppSession.updateRoute(null)
        Ringer.stop()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    @Test
    fun pushShownOnItsChannelOpensPathAndRefreshesSummary() {
        push("body" to "Привет", "type" to "message", "path" to "/messenger?open=5")
        val n = byText("Привет")
        assertEquals("blyp_messages_mobile_v12", n.channelId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("/messenger?open=5", tap.getStringExtra("launch_path"))
        // Id 40100 holds the group summary.
        assertTrue(shown.getNotification(40100).flags and Notification.FLAG_GROUP_SUMMARY != 0)

        push("body" to "b1", "path" to "/news")
        // A push with no type falls to the general channel.
        assertEquals("blyp_general_mobile_v12", byText("b1").channelId)
        // With notification_sound off, each channel's silent variant is used, including for the
        // summary, and a call push starts no ringing.
        prefs.edit().putBoolean("notification_sound", false).commit()
        // channel chat maps to the messages channel, as type message does.
        push("body" to "b2", "channel" to "chat")
        assertEquals("blyp_messages_mobile_v12_silent", shown.getNotification(40100).channelId)
        assertEquals("blyp_messages_mobile_v12_silent", byText("b2").channelId)
        push("type" to "call.incoming", "call_id" to "3", "body" to "call")
        idleFor(0)
        assertNull(Ringer.currentId)

        push("body" to "b3", "path" to "/tasks")
        assertEquals("blyp_general_mobile_v12_silent", byText("b3").channelId)
    }

    @Test
    fun foregroundDropsPushesForOpenChatTicketOrCall() {
        // In the foreground, these are dropped: a push for the chat on screen, a ticket.status
        // push, and any message while a call route is open. A different chat_id is shown again.
        BlypApp.isForeground = true
        AppSession.updateRoute("/messenger?open=5")
        push("body" to "b", "path" to "/messenger?open=5")
        push("body" to "b", "type" to "ticket.status", "action" to "resolved", "ticket_id" to "9")
        AppSession.updateRoute("/calls?incoming=4")
        push("body" to "b", "path" to "/messenger?open=6")
        assertEquals(0, shown.size())
        AppSession.updateRoute("/messenger?open=5")
        push("body" to "b", "chat_id" to "6")
        // Only the last push is shown, and it leaves two notifications in the manager.
        assertEquals(2, shown.size())
    }

    @Test
    fun noBodyPermissionOrNotificationsOffShowsNothing() {
        // A push without a body, without notification permission, or with notifications_enabled
        // off shows nothing.
        push("title" to "t")
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        push("body" to "b")
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        prefs.edit().putBoolean("notifications_enabled", false).commit()
        push("body" to "b")
        assertEquals(0, shown.size())
    }

    @Test
    fun incomingCallRingsWithAnswerAndDeclineFor90s() {
        push("type" to "call.incoming", "call_id" to "7", "body" to "call", "path" to "/calls?incoming=7")
        val n = call("7")
        // Decline comes first and Answer second. Answer opens the call path with answer=1 added.
        assertEquals(listOf("Отклонить", "Ответить"), n.actions.map { it.title.toString() })
        assertEquals("/calls?incoming=7&answer=1", path(n.actions[1].actionIntent))
        // Ringing starts from a posted task, so the looper is run once first.
        idleFor(0)
        assertEquals("7", Ringer.currentId)
        assertTrue(Ringer.player!!.isLooping)
        // Ringing lasts 90 s: it is still on at 89000 ms, and one second later it stops and the
        // player is released.
        idleFor(89_000)
        assertEquals("7", Ringer.currentId)
        idleFor(1_000)
        assertNull(Ringer.currentId)
        assertNull(Ringer.player)
    }

    @Test
    fun declineSwipeOrCallEndedStopRinging() {
        push("type" to "incoming_call", "call_id" to "8", "body" to "call")
        // incoming_call is handled like call.incoming. Without a path, the tap opens
        // /calls?incoming with the call_id.
        assertEquals("/calls?incoming=8", path(call("8").contentIntent))
        idleFor(0)
        // Decline stops the ringtone and removes the call notification.
        CallActionReceiver().onReceive(app, shadowOf(call("8").actions[0].actionIntent).savedIntent)
        assertNull(Ringer.player)
        assertNull(call("8"))

        push("type" to "incoming_call", "call_id" to "9", "body" to "call")
        idleFor(0)
        // Swiping the notification away fires its delete intent, which also stops ringing.
        CallActionReceiver().onReceive(app, shadowOf(call("9").deleteIntent).savedIntent)
        assertNull(Ringer.player)

        // Firebase delivers on its own thread: the end arrives before the ringtone start has run.
        thread { push("type" to "incoming_call", "call_id" to "10", "body" to "call") }.join()
        thread { push("type" to "call.closed", "call_id" to "10", "body" to "-") }.join()
        // Once the queued start has run, the earlier call.closed must still win, leaving no player
        // and no notification.
        idleFor(0)
        assertNull(Ringer.player)
        assertNull(call("10"))
    }
}
