/*
 * Returns the file as a disk-backed ImageSource on Okio's system file system. Its MIME type is
 * looked up from the text after the name's last dot, or from an empty extension when the name has
 * no dot.
 */
package fetch

import android.webkit.MimeTypeMap
import java.io.File
import coil.decode.DataSource
import coil.decode.ImageSource
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** Loads a [File] from disk. */
class FileFetcher(val file: File) : Fetcher {

    override suspend fun fetch(): FetchResult? {
        return SourceResult(
            source = ImageSource(file.toOkioPath(), FileSystem.SYSTEM, null, null),
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.name.substringAfterLast('.', "")),
            dataSource = DataSource.DISK
        )
    }
}
