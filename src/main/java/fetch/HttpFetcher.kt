package fetch

import coil.decode.DataSource
import coil.decode.ImageSource
import coil.disk.DiskCache
import coil.request.Options
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

/**
 * GETs [url] through the call factory. Nothing is written to the disk cache ([diskCache], [networkCache]):
 * every fetch goes to the network, and OkHttp's own cache applies if the client has one.
 */
class HttpFetcher(
    val url: String,
    val options: Options,
    val callFactory: Lazy<Call.Factory>,
    val diskCache: Lazy<DiskCache?>,
    val networkCache: Boolean
) : Fetcher {

    override suspend fun fetch(): FetchResult? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).headers(options.headers).build()
        val response = callFactory.value.newCall(request).execute()
        val body = response.body
        if (!response.isSuccessful || body == null) {
            response.close()
            throw IOException("HTTP ${response.code} for $url")
        }
        // The body stays open until the decoder closes the image source.
        SourceResult(ImageSource(body.source(), options.context), body.contentType()?.let { "${it.type}/${it.subtype}" }, DataSource.NETWORK)
    }
}
