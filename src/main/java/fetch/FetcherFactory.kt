/*
 * Only one data type is handled per instance: 1, 2 and 4 wrap a Bitmap, ByteBuffer or Drawable in
 * DecodedFetcher, and 5 reads a File. 0, 3 and any other value accept only asset, content or
 * android.resource Uris respectively, returning null for any other Uri. Data of the wrong class
 * throws ClassCastException.
 */
package fetch

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import coil.request.Options
import coilinternals.isAssetUri
import java.io.File
import java.nio.ByteBuffer

/** Creates a [Fetcher] for the given data according to [type]. */
class FetcherFactory(val type: Int) : Mapper {
    override fun create(data: Any, options: Options): Fetcher? = 
        when (type) {
            0 -> if (isAssetUri(data as Uri)) UriFetcher(data, options, UriFetcher.ASSET) else null
            1 -> DecodedFetcher(data as Bitmap, options, DecodedFetcher.BITMAP)
            2 -> DecodedFetcher(data as ByteBuffer, options, DecodedFetcher.BYTES)
            3 -> if ((data as Uri).scheme == "content") UriFetcher(data, options, UriFetcher.CONTENT) else null
            4 -> DecodedFetcher(data as Drawable, options, DecodedFetcher.DRAWABLE)
            5 -> FileFetcher(data as File)
            else -> if ((data as Uri).scheme == "android.resource") UriFetcher(data, options, UriFetcher.RESOURCE) else null
        }
}
