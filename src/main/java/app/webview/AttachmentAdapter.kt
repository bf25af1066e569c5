/*
 * Binds a list of AttachmentSheetEntry into RecyclerView rows, using one of two layouts chosen by
 * the adapter's kind: 0 gives thumbnail tiles held by ItemViewHolder, and any other value gives
 * list rows held by EntryViewHolder. Tiles with a uri load a Coil thumbnail and show their 1-based
 * place in activity.selectedItems. Tiles without a uri show an icon and title instead. List rows
 * colour their background and title from selection and entry kind. Selection is read from the
 * activity only at bind time, so a row shows a change only after it is rebound.
 */
package app.webview

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.decode.VideoFrameDecoder
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Precision
import ru.elmelia.mobile.MainActivity
import ru.elmelia.mobile.R

/**
 * kind is fixed for the adapter's lifetime, so every holder it creates has the same class and
 * viewType plays no part.
 */
class AttachmentAdapter(
    private val activity: MainActivity,
    private val items: List<AttachmentSheetEntry>,
    private val kind: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The count is items.size for any kind.
     */
    override fun getItemCount(): Int {
        return when (kind) {
            0 -> items.size
            else -> items.size
        }
    }

    /**
     * The layout is chosen by kind alone. Passing attachToRoot false leaves adding the view to
     * RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (kind) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_attachment_sheet, parent, false)
                ItemViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_attachment_sheet_entry, parent, false)
                EntryViewHolder(view)
            }
        }
    }

    /**
     * Each cast relies on onCreateViewHolder having built this holder for the same kind. A holder of the other type
     * would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (kind) {
            0 -> {
                val itemHolder = holder as ItemViewHolder
                val entry = items[position]
                val uri = entry.uri
                val container = itemHolder.container
                val actionView = itemHolder.actionView
                val subtitleText = itemHolder.subtitleText
                val thumbnail = itemHolder.thumbnail
                val durationText = itemHolder.durationText
                // With a uri the tile shows media; with a null uri it shows the container with the
                // entry's icon and title.
                if (uri != null) {
                    // Hiding the container lets the loaded thumbnail show through.
                    container.visibility = View.GONE
                    if (entry.isVideo) {
                        val loader = thumbnail.context.imageLoader
                        // The thumbnail is requested at 150 by 150 into the thumbnail view. The
                        // video branch differs only in setting the decoder factory.
                        val builder = ImageRequest.Builder(thumbnail.context)
                        builder.data(uri)
                        builder.target(thumbnail)
                        builder.decoderFactory(VideoFrameDecoder.Factory())
                        builder.size(150, 150)
                        builder.precision(Precision.EXACT)
                        builder.allowConversionToBitmap(true)
                        loader.enqueue(builder.build())
                    } else {
                        val loader = thumbnail.context.imageLoader
                        val builder = ImageRequest.Builder(thumbnail.context)
                        builder.data(uri)
                        builder.target(thumbnail)
                        builder.size(150, 150)
                        builder.precision(Precision.EXACT)
                        builder.allowConversionToBitmap(true)
                        loader.enqueue(builder.build())
                    }
                    val badge = entry.badge
                    // A blank badge hides the subtitle line instead of leaving an empty gap.
                    subtitleText.visibility = if (badge.isBlank()) View.GONE else View.VISIBLE
                    subtitleText.text = badge
                    // Uris are compared by equality. For example, a uri at index 2 of
                    // selectedItems shows "3" in durationText.
                    val selectedIndex = activity.selectedItems.indexOfFirst { it == uri }
                    if (selectedIndex >= 0) {
                        // A selected tile swaps actionView for its number, and an unselected tile
                        // does the reverse, so exactly one of the two is visible.
                        actionView.visibility = View.GONE
                        durationText.visibility = View.VISIBLE
                        durationText.text = (selectedIndex + 1).toString()
                    } else {
                        actionView.visibility = View.VISIBLE
                        durationText.visibility = View.GONE
                    }
                } else {
                    container.visibility = View.VISIBLE
                    // A recycled holder may still show an earlier tile's image, so it is cleared
                    // here.
                    thumbnail.setImageDrawable(null)
                    itemHolder.badge.setImageResource(entry.iconRes)
                    itemHolder.titleText.text = entry.title
                    subtitleText.visibility = View.GONE
                    durationText.visibility = View.GONE
                    // Empty entries get no action view.
                    actionView.visibility = if (entry.kind == AttachmentKind.Empty) View.GONE else View.VISIBLE
                }
                // The listener is replaced on every bind, so a recycled holder never keeps an
                // earlier entry's listener. Mode 0 marks a tile click.
                itemHolder.itemView.setOnClickListener(EntryClickListener(activity, entry, 0))
            }

            else -> {
                val entryHolder = holder as EntryViewHolder
                val entry = items[position]
                entryHolder.icon.setImageResource(entry.iconRes)
                entryHolder.title.text = entry.title
                // When the subtitle is blank, Library and FullLibrary entries fall back
                // to a fixed string. Other kinds end up with no subtitle line.
                var subtitle = entry.subtitle
                if (subtitle.isBlank()) {
                    subtitle = when (entry.kind) {
                        AttachmentKind.Library -> activity.getString(R.string.picker_library_subtitle)
                        AttachmentKind.FullLibrary -> activity.getString(R.string.picker_full_library_subtitle)
                        else -> ""
                    }
                }
                entryHolder.subtitle.text = subtitle
                entryHolder.subtitle.visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE
                val uri = entry.uri
                // An entry without a uri can never count as selected.
                val isSelected = uri != null && activity.selectedItems.any { it == uri }
                // The first matching branch wins, so selection colour overrides every kind colour.
                val backgroundColor = when {
                    isSelected -> Color.parseColor("#82A7FF")
                    entry.kind == AttachmentKind.Library -> Color.parseColor("#48B55B")
                    entry.kind == AttachmentKind.FullLibrary -> Color.parseColor("#5C6BFF")
                    entry.kind == AttachmentKind.Details -> Color.parseColor("#394151")
                    else -> Color.parseColor("#2B3342")
                }
                entryHolder.background.setBackgroundColor(backgroundColor)
                entryHolder.title.setTextColor(
                    Color.parseColor(
                        if (isSelected) "#82A7FF" else "#F8FBFF",
                    ),
                )
                // A null listener removes any listener left from an earlier binding of this
                // recycled holder, so Empty rows do nothing on click.
                val listener = if (entry.kind == AttachmentKind.Empty) null else EntryClickListener(activity, entry, 1)
                entryHolder.itemView.setOnClickListener(listener)
            }
        }
    }
}
