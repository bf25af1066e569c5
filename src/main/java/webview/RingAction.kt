/*
 * A Runnable tied to one call id; the timeout kind stops the shared Ringer only while that call
 * still owns it, and any other kind does nothing.
 */
package webview

class RingAction(private val callId: String?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // The timeout leaves alone a newer call that took over the ringtone.
            KIND_TIMEOUT -> if (Ringer.currentId == callId) Ringer.stop()
        }
    }

    private companion object {
        const val KIND_TIMEOUT = 1
    }
}
