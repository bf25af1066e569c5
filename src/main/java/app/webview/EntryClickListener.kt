package app.webview

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import java.io.File

import ru.elmelia.mobile.MainActivity

/**
 * kind is the adapter kind of the row: 0 the gallery grid, 1 a list.
 */
class EntryClickListener(
    private val activity: MainActivity,
    private val entry: AttachmentSheetEntry,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val uri = entry.uri
        if (uri != null) {
            // A second tap removes the uri, so the order numbers of later picks move up by one.
            if (!activity.selectedItems.remove(uri)) activity.selectedItems.add(uri)
            activity.pickerList?.adapter?.notifyDataSetChanged()
            return
        }
        when (entry.kind) {
            AttachmentKind.Camera -> {
                val directory = File(activity.cacheDir, "camera").also { it.mkdirs() }
                val file = File.createTempFile("blyp_photo_", ".jpg", directory)
                val captureUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                activity.captureFile = file
                activity.captureUri = captureUri
                launch(
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
            }
            AttachmentKind.Library -> launch(
                Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            )
            AttachmentKind.FullLibrary -> launch(
                Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            )
            // Media access is granted on the app's details screen once the system stops asking.
            AttachmentKind.Details -> activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )
            else -> Unit
        }
    }

    private fun launch(intent: Intent) {
        // The picker closes without answering the page: the system screen's result does that.
        activity.dismissPicker(false)
        activity.fileChooserLauncher.launch(intent)
    }
}

/**
 * Hides the keyboard of whatever view has the focus in the activity's window.
 */
fun InputMethodManager.hideSoftInput(activity: MainActivity) {
    hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
}
