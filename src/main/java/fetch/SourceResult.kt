package fetch

import coil.decode.DataSource
import coil.decode.ImageSource

/** Undecoded bytes; mimeType is null when the source does not tell it. */
class SourceResult(
    val source: ImageSource,
    val mimeType: String?,
    val dataSource: DataSource
) : FetchResult()
