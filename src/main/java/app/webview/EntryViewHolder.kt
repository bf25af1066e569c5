/*
 * Looks up the background, icon, title and subtitle views of one list row once, at construction,
 * so AttachmentAdapter's bind can set them without repeating findViewById.
 */
package app.webview

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.elmelia.mobile.R

class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val background: View = view.findViewById(R.id.entryBackground)
    val icon: ImageView = view.findViewById(R.id.entryIcon)
    val title: TextView = view.findViewById(R.id.entryTitle)
    val subtitle: TextView = view.findViewById(R.id.entrySubtitle)
}
