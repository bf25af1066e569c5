package fetch

import android.net.Uri
import B0.m_2
import C1.h

/** Creates an [HttpFetcher] for http and https [Uri]s. */
class HttpUrlMapper(val sourceA: h, val sourceB: h, val networkCache: Boolean): Mapper {

    /**
     * Only http and https are handled; any other scheme returns null. Data that is not a Uri
     * throws ClassCastException.
     */
    override fun create(data: Any, options: m_2): Fetcher? {
        val uri = data as Uri
        if (uri.scheme != "http" && uri.scheme != "https") {
            return null
        }

        return HttpFetcher(uri.toString(), options, sourceA, sourceB, networkCache)
    }
}
