/*
 * One attachment sheet row; a null uri makes AttachmentAdapter show an icon and title instead of a
 * thumbnail.
 */
package app.webview

import android.net.Uri

data class AttachmentSheetEntry(
    val kind: AttachmentKind,
    val title: String,
    val subtitle: String = "",
    val uri: Uri? = null,
    val iconRes: Int = android.R.drawable.ic_menu_gallery,
    val badge: String = "",
    val isVideo: Boolean = false,
)
