package fetch

import android.net.Uri
import android.util.TypedValue
import android.webkit.MimeTypeMap
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.request.Options
import java.io.IOException
import java.io.InputStream
import okio.buffer
import okio.source

/** Opens an asset, content or android.resource [Uri], picked by [kind]. */
class UriFetcher(val uri: Uri, val options: Options, val kind: Int) : Fetcher {

    override suspend fun fetch(): FetchResult? {
        val context = options.context
        var mimeType: String? = null
        val input: InputStream = when (kind) {
            ASSET -> {
                // file:///android_asset/a/b.png: the segments after the first are the asset path.
                val path = uri.pathSegments.drop(1).joinToString("/")
                mimeType = extensionType(path)
                context.assets.open(path)
            }
            CONTENT -> {
                mimeType = context.contentResolver.getType(uri)
                context.contentResolver.openInputStream(uri) ?: throw IOException("No stream for $uri")
            }
            else -> {
                // android.resource://package/type/name or android.resource://package/id
                val packageName = uri.authority ?: throw IOException("No package in $uri")
                val resources = if (packageName == context.packageName) context.resources
                    else context.packageManager.getResourcesForApplication(packageName)
                val segments = uri.pathSegments
                val id = when (segments.size) {
                    1 -> segments[0].toIntOrNull() ?: 0
                    2 -> resources.getIdentifier(segments[1], segments[0], packageName)
                    else -> 0
                }
                if (id == 0) throw IOException("Invalid resource $uri")
                // The resource's file name (res/raw/x.png) gives the type.
                mimeType = extensionType(TypedValue().also { resources.getValue(id, it, true) }.string?.toString())
                resources.openRawResource(id)
            }
        }
        return SourceResult(ImageSource(input.source().buffer(), context), mimeType, DataSource.DISK)
    }

    private fun extensionType(path: String?): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(path?.substringAfterLast('.', ""))

    companion object {
        const val ASSET = 0
        const val CONTENT = 1
        const val RESOURCE = 2
    }
}
