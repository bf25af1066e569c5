package fetch

import coil.request.Options

/** Picks a [Fetcher] for the data, or returns null when the data is not of its kind. */
interface Mapper {
    fun create(data: Any, options: Options): Fetcher?
}
