/*
 * Checks push token registration, notification preference sync and presence reporting through
 * MainActivity and NativeBridge against a local test server. Token state lives in the
 * blyp_mobile_push preferences under the keys token, synced and synced_at. The page learns of a
 * token only through evaluated JavaScript, which is read back as script. Static flags are reset
 * before each app start so every test begins from the same state.
 */
package ru.elmelia.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.AppForeground
import app.webview.NativeBridge
import common.RegistrationGuard
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val server = TestServer()
    private lateinit var activity: MainActivity
    private val push get() = activity.getSharedPreferences("blyp_mobile_push", Context.MODE_PRIVATE)
    private val script get() = shadowOf(activity.binding.webView).lastEvaluatedJavascript.orEmpty()

    @Before
    fun start() {
        RegistrationGuard.inProgress = false
        BlypApp.isForeground = false
        activity = startApp(server).get()
    }

    @After
    fun stop() = server.server.shutdown()

    @Test
    fun tokenFailureSchedulesRetry() {
        // Pending callbacks are cleared first, so a message with what 0 seen afterwards comes from
        // this failed attempt scheduling its retry.
        activity.handler.removeCallbacksAndMessages(null)
        activity.registerPush(false)
        waitUntil { activity.handler.hasMessages(0) }
    }

    @Test
    fun newTokenGoesToPageOnceUnlessSyncedAndAnswerIsStored() {
        push.edit().putString("token", "tok-1").putBoolean("synced", true).commit()
        // While synced is set, an unforced call sends nothing to the page. A forced call sends the
        // quoted token.
        activity.registerPushToken(false)
        assertFalse(script.contains("tok-1"))
        activity.registerPushToken(true)
        assertTrue(script.contains("\"tok-1\""))
        Robolectric.buildService(BlypFirebaseMessagingService::class.java).create().get().onNewToken("tok-2")
        assertFalse(push.getBoolean("synced", true))
        // Even after the new token clears synced, nothing more is sent before the page answers the
        // earlier send.
        activity.registerPushToken(false)
        assertFalse(script.contains("tok-2"))

        val bridge = NativeBridge(activity)
        // ok marks the token synced and stores a time stamp. error clears synced and makes the
        // stored tok-2 go to the page.
        bridge.onPushRegistrationResult("ok")
        assertTrue(push.getBoolean("synced", false))
        assertTrue(push.getLong("synced_at", 0) > 0)
        bridge.onPushRegistrationResult("error")
        assertFalse(push.getBoolean("synced", true))
        assertTrue(script.contains("tok-2"))
    }

    @Test
    fun preferencesSyncStoresKeysAndClearsShown() {
        val stored = activity.getSharedPreferences("blyp_notification_preferences", Context.MODE_PRIVATE)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val bridge = NativeBridge(activity)
        // The window covers the current hour, so sound is off. With hour 23, the end is (23 + 1) %
        // 24 = 0, sent as 0:00 and stored as 00:00.
        bridge.onPreferencesSync("""{"quietHoursEnabled":true,"quietHoursStart":"$hour:00","quietHoursEnd":"${(hour + 1) % 24}:00"}""")
        assertFalse(AppForeground.isSoundEnabled(activity))
        // 7:5 and 24:00 are not taken, so start and end keep their earlier values. The enabled
        // flag stays true because its key is absent.
        bridge.onPreferencesSync("""{"quietHoursStart":"7:5","quietHoursEnd":"24:00"}""")
        assertTrue(stored.getBoolean("quiet_hours_enabled", false))
        assertEquals("%02d:00".format(hour), stored.getString("quiet_hours_start", null))
        assertEquals("%02d:00".format((hour + 1) % 24), stored.getString("quiet_hours_end", null))
        bridge.onPreferencesSync("""{"quietHoursEnabled":false}""")
        assertTrue(AppForeground.isSoundEnabled(activity))

        val manager = activity.getSystemService(NotificationManager::class.java)
        manager.notify(1, Notification())
        // Turning notifications off cancels those already shown.
        bridge.onPreferencesSync("""{"notificationsEnabled":false}""")
        assertEquals(0, shadowOf(manager).size())

        shadowOf(manager).setNotificationsEnabled(false)
        // Turning them on while the system blocks them opens the app's notification settings.
        bridge.onPreferencesSync("""{"notificationsEnabled":true}""")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun presenceFollowsForegroundAndOnlyLatestIsSent() {
        assertTrue(BlypApp.isForeground)
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(BlypApp.isForeground)
        activity.sendPresence("online")
        NativeBridge(activity).onRouteChanged("/messenger")
        // Both updates fall inside the delay. Only one becomes a request, and it reports away
        // while in the background.
        idleFor(700)
        // Requests are drained until none arrives for 500 ms, and the null then ends
        // generateSequence.
        val sent = generateSequence { server.server.takeRequest(500, TimeUnit.MILLISECONDS) }
            .filter { it.path == "/api/mobile/presence" }.map { it.body.readUtf8() }.toList()
        assertEquals(listOf("""{"status":"away"}"""), sent)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(BlypApp.isForeground)
    }
}
