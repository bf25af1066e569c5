package compat

import android.app.Notification
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.core.AppForeground

class NotificationHelper(private val context: Context) {
    /**
     * Posts nothing when notifications are off in the app's settings or blocked by the system.
     */
    fun show(tag: String?, id: Int, notification: Notification) {
        val manager = NotificationManagerCompat.from(context)
        if (!AppForeground.loadPreferences(context).notificationsEnabled || !manager.areNotificationsEnabled()) {
            return
        }
        try {
            manager.notify(tag, id, notification)
        } catch (error: SecurityException) {
            // POST_NOTIFICATIONS was revoked between the check and the post.
            Log.w("BLYP", "notification not shown: ${error.message}")
        }
    }
}
