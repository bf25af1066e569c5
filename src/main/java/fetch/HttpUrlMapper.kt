/*
 * Returns an HttpFetcher only for http and https Uris, passing the call factory and disk cache on
 * still unevaluated as Lazy. Other schemes give null, and non-Uri data throws ClassCastException.
 */
package fetch

import android.net.Uri
import coil.disk.DiskCache
import coil.request.Options
import okhttp3.Call

/** Creates an [HttpFetcher] for http and https [Uri]s. */
class HttpUrlMapper(val callFactory: Lazy<Call.Factory>, val diskCache: Lazy<DiskCache?>, val networkCache: Boolean): Mapper {

    override fun create(data: Any, options: Options): Fetcher? {
        val uri = data as Uri
        if (uri.scheme != "http" && uri.scheme != "https") {
            return null
        }

        return HttpFetcher(uri.toString(), options, callFactory, diskCache, networkCache)
    }
}
