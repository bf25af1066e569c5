/*
 * Runs one UI action on the activity, chosen by an integer code. The actions are push
 * re-registration, restoring the update prompt, expanding the picker, the microphone permission
 * request (codes 4 and 6), hiding the keyboard, and, for any unmatched code, the server URL
 * dialog.
 */
package app.webview

import android.content.Context
import android.view.inputmethod.InputMethodManager

import ru.elmelia.mobile.MainActivity
import ru.elmelia.mobile.R

class UiActionTask(
    private val activity: MainActivity,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> activity.registerPush(force = true)
            1 -> {
                activity.updateDownloading = false
                activity.binding.updateMessage.setText(R.string.update_found)
                activity.binding.updateButton.setText(R.string.apply_update)
                activity.binding.updateButton.isEnabled = true
            }
            2 -> {
                activity.expandPicker()
                // Expands the picker first, then sizes it to the current sheet offset.
                activity.updatePickerHeight(activity.sheetOffset)
            }
            3 -> activity.expandPicker()
            4 -> activity.requestMicPermission()
            5 -> {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is hidden at once and again at 80, 220 and 420 ms. Each delay
                // counts from this post on the web view.
                imm.hideSoftInput(activity)
                // repeat the hide while the web view settles
                activity.binding.webView.postDelayed({ imm.hideSoftInput(activity) }, 80L)
                activity.binding.webView.postDelayed({ imm.hideSoftInput(activity) }, 220L)
                activity.binding.webView.postDelayed({ imm.hideSoftInput(activity) }, 420L)
            }
            6 -> activity.requestMicPermission()
            else -> activity.showUrlDialog()
        }
    }
}
