package compat

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Collects a notification's parts as fields and builds it through NotificationCompat.
 * notification only carries icon and deleteIntent, which callers set on it directly.
 */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var contentIntent: PendingIntent? = null
    var priority = NotificationCompat.PRIORITY_DEFAULT
    var category: String? = null
    var visibility = NotificationCompat.VISIBILITY_PRIVATE
    var groupKey: String? = null
    var groupSummary = false
    var silent = false
    val actions: MutableList<NotificationAction> = ArrayList()
    private var style: LongTextStyle? = null

    // NotificationCompat keeps its flag setter private, so flags go onto the built notification.
    private var flagsOn = 0
    private var flagsOff = 0

    fun setStyle(style: LongTextStyle) {
        this.style = style
    }

    fun setFlag(flag: Int, on: Boolean) {
        if (on) {
            flagsOn = flagsOn or flag
            flagsOff = flagsOff and flag.inv()
        } else {
            flagsOff = flagsOff or flag
            flagsOn = flagsOn and flag.inv()
        }
    }

    fun build(): Notification {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setDeleteIntent(notification.deleteIntent)
            .setPriority(priority)
            .setCategory(category)
            .setVisibility(visibility)
            .setGroup(groupKey)
            .setGroupSummary(groupSummary)
            .setSilent(silent)
        style?.let { builder.setStyle(NotificationCompat.BigTextStyle().bigText(it.bigText)) }
        actions.forEach { builder.addAction(it.icon, it.title, it.intent) }
        return builder.build().apply { flags = (flags and flagsOff.inv()) or flagsOn }
    }

    companion object {
        private const val MAX_TEXT_LENGTH = 5 * 1024

        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_TEXT_LENGTH) text.subSequence(0, MAX_TEXT_LENGTH) else text
    }
}

/** The expanded text of a notification, shown as NotificationCompat.BigTextStyle. */
class LongTextStyle {
    var bigText: CharSequence? = null
}

class NotificationAction(val icon: Int, val title: CharSequence, val intent: PendingIntent)
