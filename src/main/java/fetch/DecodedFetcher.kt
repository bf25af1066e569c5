package fetch

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.request.Options
import java.nio.ByteBuffer
import okio.Buffer

/** Serves data that is already in memory: a Bitmap, a ByteBuffer or a Drawable, picked by [kind]. */
class DecodedFetcher(val data: Any, val options: Options, val kind: Int) : Fetcher {

    override suspend fun fetch(): FetchResult? = when (kind) {
        BITMAP -> DrawableResult(BitmapDrawable(options.context.resources, data as Bitmap), false, DataSource.MEMORY)
        // A duplicate is read, so the caller's buffer keeps its position.
        BYTES -> SourceResult(
            ImageSource(Buffer().apply { write((data as ByteBuffer).duplicate()) }, options.context),
            null,
            DataSource.MEMORY
        )
        else -> DrawableResult(data as Drawable, false, DataSource.MEMORY)
    }

    companion object {
        const val BITMAP = 0
        const val BYTES = 1
        const val DRAWABLE = 2
    }
}
