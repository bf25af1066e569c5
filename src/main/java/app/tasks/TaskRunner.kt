/*
 * Runs one of several deferred actions, chosen by an integer kind, after casting target and
 * argument to the types that kind expects. The actions are: delivering a loaded typeface,
 * finishing a scheduled job, attaching a back-press observer, chaining serial executor tasks,
 * starting a looping call ringtone, answering a web page's camera or microphone request, and
 * showing or installing an app update. Callers must pair each kind with matching target and
 * argument types, or the casts throw ClassCastException.
 */
package app.tasks

import android.Manifest
import android.app.job.JobParameters
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.webkit.PermissionRequest
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import androidx.activity.ComponentActivity
import androidx.activity.DispatcherObserver
import androidx.activity.OnBackPressedDispatcher
import executor.SerialExecutor
import java.io.File
import androidx.core.content.ContextCompat
import ru.elmelia.mobile.BlypFirebaseMessagingService
import ru.elmelia.mobile.MainActivity
import ru.elmelia.mobile.R
import app.webview.MobileUpdate
import webview.RingAction
import webview.Ringer

/**
 * Kinds 0 to 6 each have their own branch, and every other value falls through to the APK install
 * branch.
 */
class TaskRunner(
    val target: Any?, val argument: Any?, val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> (target as TypefaceCallback).onTypefaceLoaded(argument as Typeface)
            // Passing false tells the scheduler the job does not need to be rescheduled.
            1 -> (target as JobInfoSchedulerService).jobFinished(
                argument as JobParameters,
                false,
            )
            2 -> {
                val host = target as ComponentActivity
                val dispatcher = argument as OnBackPressedDispatcher
                host.lifecycle.addObserver(DispatcherObserver(dispatcher, host))
            }
            3 -> {
                val task = argument as Runnable
                val executor = target as SerialExecutor
                try {
                    task.run()
                } finally {
                    // Running this in finally lets the executor move to its next task even when
                    // the current one throws, so one failing task cannot stall the queue.
                    executor.scheduleNext()
                }
            }
            4 -> {
                val callId = target as String?
                if (Ringer.currentId != callId || Ringer.player == null) {
                    // This branch runs only for a new call id or when no player exists, so a
                    // repeat for the call already ringing changes nothing. Any previous ringtone
                    // is stopped first.
                    Ringer.stop()
                    Ringer.currentId = callId
                    val context = (argument as BlypFirebaseMessagingService).applicationContext
                    // Ringtone from the app's raw resources
                    val player = runCatching {
                        // Inside runCatching, a failure while opening, setting the source or
                        // preparing yields a null player instead of an exception.
                        val descriptor = context.resources.openRawResourceFd(R.raw.call_ringtone)
                        MediaPlayer().apply {
                            setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                            )
                            setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                            descriptor.close()
                            // prepare() runs synchronously, so the player is ready before start()
                            // is called below.
                            prepare()
                        }
                    }.getOrNull()
                    if (player != null) {
                        player.isLooping = true
                        if (runCatching { player.start() }.exceptionOrNull() != null) {
                            Ringer.stop()
                        }
                    }
                    Ringer.player = player
                    // RingAction(callId, 1) is posted to run after 90000 ms, or 90 seconds, even
                    // when no player could be created.
                    Ringer.handler.postDelayed(RingAction(callId, 1), 90000L)
                }
            }
            5 -> {
                val activity = argument as MainActivity
                val request = target as PermissionRequest
                val requested = ArrayList<String>()
                // When resources is null, it is treated as empty, so nothing is requested and the
                // page is granted an empty array.
                val resources = request.resources ?: emptyArray<String>()
                // The app's own recorder is released before the page is given the microphone.
                if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) activity.releaseRecorder()
                if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
                    requested.add(Manifest.permission.RECORD_AUDIO)
                }
                if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) {
                    requested.add(Manifest.permission.CAMERA)
                }
                if (requested.isEmpty()) {
                    if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        // For audio, the grant runs 250 ms after releaseRecorder was called above
                        // instead of immediately.
                        activity.handler.postDelayed({ request.grant(resources) }, 250)
                    else
                        request.grant(resources)
                } else {
                    // Only one request is held at a time, so an earlier one still waiting is
                    // denied before it is replaced.
                    activity.pendingPermissionRequest?.deny()
                    activity.pendingPermissionRequest = request
                    // The result of this launch decides later what happens to
                    // pendingPermissionRequest.
                    activity.mediaPermissionLauncher.launch(requested.distinct().toTypedArray())
                }
            }
            6 -> {
                val activity = target as MainActivity
                val update = argument as MobileUpdate
                activity.latestUpdate = update
                activity.binding.updateTitle.text = "Доступна версия ${update.version}"
                activity.binding.updateMessage.text =
                    update.notes.takeUnless { it.isBlank() } ?: "Обновление готово к установке."
                activity.binding.updateButton.setText(R.string.install_update)
                activity.binding.updateButton.isEnabled = true
                // The login card is refreshed for the page the web view currently shows.
                MainActivity.updateLoginCard(activity.binding.webView.url, activity)
            }
            else -> {
                val activity = target as MainActivity
                activity.updateDownloading = false
                val apk = argument as File
                // The APK is kept so the update button can install it again if this first install
                // attempt is dismissed.
                activity.pendingApkFile = apk
                activity.binding.updateButton.setText(R.string.install_update_now)
                activity.binding.updateButton.isEnabled = true
                activity.installApk(apk)
            }
        }
    }
}
