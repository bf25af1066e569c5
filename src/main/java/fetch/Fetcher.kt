package fetch

/** Loads the data a [Mapper] accepted. A null result means nothing was loaded. */
interface Fetcher {
    suspend fun fetch(): FetchResult?
}
