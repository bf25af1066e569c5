package app.webview

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import i0.a0_2
import ru.elmelia.mobile.R

/**
 * The child views are found once per holder, so binding does not search the row again.
 */
class EntryViewHolder(view: View) : a0_2(view) {
    val background: View = view.findViewById(R.id.entryBackground)
    val icon: ImageView = view.findViewById(R.id.entryIcon)
    val title: TextView = view.findViewById(R.id.entryTitle)
    val subtitle: TextView = view.findViewById(R.id.entrySubtitle)
}
