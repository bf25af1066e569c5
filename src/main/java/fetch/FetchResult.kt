package fetch

/** What a [Fetcher] returns: a [SourceResult] still to decode or an already decoded [DrawableResult]. */
abstract class FetchResult
