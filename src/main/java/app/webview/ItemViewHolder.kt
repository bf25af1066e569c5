/*
 * Holds a list row's child views, which are looked up once when the holder is created.
 */
package app.webview

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.elmelia.mobile.R

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Every id must exist in the row layout, or construction throws.
     */
    val thumbnail: ImageView = view.findViewById(R.id.item_thumb)
    val container: View = view.findViewById(R.id.item_container)
    val badge: ImageView = view.findViewById(R.id.item_badge)
    val titleText: TextView = view.findViewById(R.id.item_title)
    val subtitleText: TextView = view.findViewById(R.id.item_subtitle)
    val durationText: TextView = view.findViewById(R.id.item_duration)
    val actionView: View = view.findViewById(R.id.item_action)
}
