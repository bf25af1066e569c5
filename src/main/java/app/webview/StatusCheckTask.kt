/*
 * Publishes StatusTracker's status when it still matches the expected value; mode 0 also publishes
 * for a blank expected value or an incoming status, while any other mode needs an exact match.
 */
package app.webview

class StatusCheckTask(private val expected: String, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            STATUS_CHECK_PUBLISH -> {
                if (expected.isBlank() || StatusTracker.currentStatus == expected || StatusTracker.currentStatus == "incoming") {
                    StatusTracker.publishStatus()
                }
            }

            else -> {
                if (StatusTracker.currentStatus == expected) {
                    StatusTracker.publishStatus()
                }
            }
        }
    }

    private companion object {
        const val STATUS_CHECK_PUBLISH = 0
    }
}
