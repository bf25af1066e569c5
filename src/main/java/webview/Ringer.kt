/*
 * Process-wide ringtone state: one player, the call id that owns it, and a main-looper Handler for
 * delayed work. stop clears all three under the object lock and drops pending callbacks.
 */
package webview

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * The incoming-call ringtone: at most one player, for the call currentId.
 */
object Ringer {
    /**
     * Volatile so RingAction can compare ids without taking the lock.
     */
    @Volatile
    var currentId: String? = null

    var player: MediaPlayer? = null

    val handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun stop() {
        val current = player
        player = null
        currentId = null
        // A stopped call's 90 s timeout must not cut a later ring of the same id short.
        handler.removeCallbacksAndMessages(null)
        if (current != null) {
            // stop throws when the player never started; release still frees it.
            runCatching { current.stop() }
            runCatching { current.release() }
        }
    }
}
