package fetch

import android.webkit.MimeTypeMap
import java.io.File
import o0.n_2
import t0.g_2
import t0.p_2

/** Loads a [File] from disk. */
class FileFetcher(val file: File) : Fetcher {

    /**
     * MimeTypeMap returns null for an unknown extension, so mimeType may be null. The data source
     * is always DISK.
     */
    override suspend fun fetch(): FetchResult? {
        return SourceResult(
            source = p_2(n_2.j(file), s2.n_2.a, null, null),
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(W1.i.y0(file.name, '.', "")),
            dataSource = g_2.DISK
        )
    }
}
