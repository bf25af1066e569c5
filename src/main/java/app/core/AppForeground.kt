package app.core

import android.content.Context
import app.webview.AppNotificationPreferenceState
import java.util.Calendar
import ru.elmelia.mobile.BlypApp

object AppForeground {
    val isForeground: Boolean
        get() = BlypApp.isForeground

    fun isInForeground() = BlypApp.isForeground

    /**
     * Sound is on when the stored setting allows it and, with quiet hours enabled, the current
     * time is outside them. Quiet hours may wrap midnight (22:00-08:00); equal bounds mean none.
     */
    fun isSoundEnabled(context: Context): Boolean {
        val preferences = loadPreferences(context)
        if (!preferences.notificationSound) return false
        if (!preferences.quietHoursEnabled) return true
        val calendar = Calendar.getInstance()
        val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val start = minutesOf(preferences.quietHoursStart)
        val end = minutesOf(preferences.quietHoursEnd)
        val quiet = if (start <= end) now in start until end else now >= start || now < end
        return !quiet
    }

    fun loadPreferences(context: Context): AppNotificationPreferenceState {
        val preferences = context.getSharedPreferences("blyp_notification_preferences", Context.MODE_PRIVATE)
        return AppNotificationPreferenceState(
            notificationsEnabled = preferences.getBoolean("notifications_enabled", true),
            notificationSound = preferences.getBoolean("notification_sound", true),
            quietHoursEnabled = preferences.getBoolean("quiet_hours_enabled", false),
            quietHoursStart = normalizeTime(preferences.getString("quiet_hours_start", null), "22:00"),
            quietHoursEnd = normalizeTime(preferences.getString("quiet_hours_end", null), "08:00"),
        )
    }

    /**
     * "7:05" becomes "07:05"; anything that is not H:mm or HH:mm within 0-23 and 0-59 gives
     * fallback.
     */
    fun normalizeTime(value: String?, fallback: String): String {
        val match = TIME_PATTERN.matchEntire(value?.trim() ?: return fallback) ?: return fallback
        val hours = match.groupValues[1].toInt()
        val minutes = match.groupValues[2].toInt()
        if (hours > 23 || minutes > 59) return fallback
        // padStart, not String.format, whose digits follow the device locale.
        return hours.toString().padStart(2, '0') + ":" + minutes.toString().padStart(2, '0')
    }

    /**
     * True when the push token was never handed to the server, or the last hand-over is older
     * than timeoutMs.
     */
    fun shouldRefresh(context: Context, timeoutMs: Long): Boolean {
        val preferences = context.getSharedPreferences("blyp_mobile_push", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("synced", false)) return true
        return System.currentTimeMillis() - preferences.getLong("synced_at", 0L) > timeoutMs
    }

    // Values reaching here went through normalizeTime, so they are always HH:mm.
    private fun minutesOf(time: String) =
        time.substringBefore(':').toInt() * 60 + time.substringAfter(':').toInt()

    private val TIME_PATTERN = Regex("(\\d{1,2}):(\\d{2})")
}
