package common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Opens the system notification settings of channelId, or of the whole app when the id is blank.
 * Before API 26, or when no settings screen answers, the app's details screen opens instead.
 */
fun openNotificationChannelsHelp(activity: Activity, channelId: String?) {
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
    val intent = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> details
        channelId.isNullOrBlank() -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        else -> Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
    }
    try {
        activity.startActivity(intent)
    } catch (error: ActivityNotFoundException) {
        runCatching { activity.startActivity(details) }
            .onFailure { Log.w("BLYP", "no notification settings screen: ${it.message}") }
    }
}
