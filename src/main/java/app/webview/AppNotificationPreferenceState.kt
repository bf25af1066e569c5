/*
 * Immutable notification settings: three flags plus quiet-hours start and end kept as strings.
 */
package app.webview

data class AppNotificationPreferenceState(
    val notificationsEnabled: Boolean,
    val notificationSound: Boolean,
    val quietHoursEnabled: Boolean,
    val quietHoursStart: String,
    val quietHoursEnd: String,
)
