package app.webview

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import ru.elmelia.mobile.MainActivity

/**
 * Asks only for the permissions still missing; the activity's launcher handles the answer.
 */
object MainPermissionCoordinator {
    fun ensureMicrophone(activity: MainActivity) = requestMissing(activity, Manifest.permission.RECORD_AUDIO)

    fun ensureMicrophoneAndCameraForMessenger(activity: MainActivity) =
        requestMissing(activity, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    private fun requestMissing(activity: MainActivity, vararg permissions: String) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            activity.mediaPermissionLauncher.launch(missing.toTypedArray())
        }
    }
}
