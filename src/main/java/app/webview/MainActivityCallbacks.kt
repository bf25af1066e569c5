/*
 * Routes several MainActivity callbacks through one class, with the constructor's kind choosing
 * the branch for activity results: APK install permission, install settings, file chooser or media
 * permission. Window insets and task failures are handled the same for every kind. Each branch
 * takes pending state held on the activity, such as the pending update, chooser callback, capture
 * file or permission request, and clears it, so one result is answered at most once.
 */
package app.webview

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.OnFailureListener
import ru.elmelia.mobile.MainActivity
import ru.elmelia.mobile.R

// Универсальный класс колбэков MainActivity с дискриминатором.
class MainActivityCallbacks(private val activity: MainActivity, private val kind: Int) :
    ActivityResultCallback<Any?>, OnApplyWindowInsetsListener, OnFailureListener {
    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(value: Any?) {
        // Kind 0 is the file chooser, 1 the APK install, 2 install settings and 3 media
        // permission; any other kind opens the media picker with false.
        when (kind) {
            KIND_APK_INSTALL -> {
                activity.awaitingInstallPermission = false
                val update = activity.pendingUpdate
                activity.pendingUpdate = null
                // Without install permission the banner switches to a blocked message and an
                // enabled settings button; with it, a remembered update is downloaded, else an
                // already downloaded APK is installed if the file still exists.
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    activity.binding.updateMessage.setText(R.string.update_install_blocked)
                    activity.binding.updateButton.setText(R.string.update_settings)
                    activity.binding.updateButton.isEnabled = true
                } else if (update != null) {
                    activity.startUpdateDownload(update)
                } else {
                    activity.pendingApkFile?.let { if (it.isFile) activity.installApk(it) }
                }
            }

            KIND_INSTALL_SETTINGS -> activity.awaitingInstallPermission = false
            KIND_FILE_CHOOSER -> {
                val callback = activity.fileChooserCallback
                activity.fileChooserCallback = null
                // With no callback to answer, any camera capture file is deleted and the capture
                // fields are reset.
                if (callback == null) {
                    activity.captureFile?.delete()
                    activity.captureFile = null
                    activity.captureUri = null
                    return
                }
                // Cancel or any other non-OK code deletes the capture and answers null.
                if ((value as ActivityResult).resultCode != Activity.RESULT_OK) {
                    activity.captureFile?.delete()
                    activity.captureFile = null
                    activity.captureUri = null
                    callback.onReceiveValue(null)
                    return
                }
                // A camera capture URI wins over the returned intent; otherwise every non-null
                // clip item is taken with duplicates removed, else the single data URI, else
                // nothing. Example: clip items A, null, A give [A].
                val uris: Array<Uri> = activity.captureUri?.let { arrayOf(it) }
                    ?: value.data?.let { data ->
                        data.clipData?.let { clip ->
                            val items = ArrayList<Uri>()
                            for (index in 0 until clip.itemCount) {
                                val uri = clip.getItemAt(index).uri
                                if (uri != null) items.add(uri)
                            }
                            items.distinct().toTypedArray()
                        } ?: data.data?.let { uri -> arrayOf(uri) }
                    } ?: emptyArray()
                // On success the capture file is kept and only the references are dropped; an
                // empty result is reported as null rather than an empty array.
                activity.captureFile = null
                activity.captureUri = null
                callback.onReceiveValue(if (uris.isNotEmpty()) uris else null)
            }

            KIND_MEDIA_PERMISSION -> {
                val request = activity.pendingPermissionRequest
                if (request != null) {
                    activity.pendingPermissionRequest = null
                    // An interrupted request (a second one while the dialog is up) answers with
                    // no results, which is no grant.
                    val grantedAll =
                        (value as Map<*, *>).values.let { it.isNotEmpty() && it.all { v -> v == true } }
                    if (!grantedAll) {
                        request.deny()
                    } else {
                        // When audio capture is among the resources, the grant is posted 250 ms
                        // later on the activity handler instead of granting at once.
                        val resources: Array<String> = request.resources ?: emptyArray()
                        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                            val grantTask = Runnable {
                                request.grant(resources)
                            }
                            activity.handler.postDelayed(grantTask, 250)
                        } else {
                            request.grant(resources)
                        }
                    }
                }
            }

            else -> activity.showMediaPicker(false)
        }
    }

    override fun onApplyWindowInsets(
        v: View,
        windowInsets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // Only the IME bottom inset is used to size the picker; the insets are returned as
        // received.
        val bottomInset = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        activity.updatePickerHeight(bottomInset)
        return windowInsets
    }

    override fun onFailure(error: Exception) {
        // A failed token task is logged and a retry is scheduled.
        Log.w("BLYP", "fcm token error", error)
        activity.scheduleRetry()
    }

    private companion object {
        const val KIND_APK_INSTALL = 1
        const val KIND_INSTALL_SETTINGS = 2
        const val KIND_FILE_CHOOSER = 0
        const val KIND_MEDIA_PERMISSION = 3
    }
}
