/*
 * Holds the server base URL and the rules for resolving page URLs, normalizing a typed server
 * address and checking hosts against the base.
 */
package app.webview

import android.net.Uri

object ServerUrls {
    @Volatile
    var baseUrl = "https://server.example".trimEnd('/')

    fun resolveUrl(rawUrl: String?): String {
        if (rawUrl.isNullOrBlank()) return baseUrl
        return when {
            rawUrl.startsWith("http://", ignoreCase = true) || rawUrl.startsWith(
                "https://",
                ignoreCase = true
            ) -> rawUrl

            rawUrl.startsWith("/") -> baseUrl + rawUrl
            else -> "$baseUrl/$rawUrl"
        }
    }

    fun normalizeServerUrl(input: String): String {
        val raw = input.trim()
        require(raw.isNotBlank()) { "Адрес сервера не указан" }
        val normalized = if ("://" !in raw) "https://$raw" else raw
        val uri = Uri.parse(normalized)
        require(uri.scheme.equals("https", true) || uri.scheme.equals("http", true)) { "Допустимы только адреса http:// и https://" }
        require(uri.host?.isNotBlank() == true) { "Некорректный домен или IP сервера" }
        require(uri.userInfo.isNullOrBlank()) { "Логин и пароль нельзя указывать в адресе сервера" }
        return uri.buildUpon().path("").query(null).fragment(null).build().toString().trimEnd('/')
    }

    fun isAllowedHost(uri: Uri?): Boolean {
        if (uri == null) return false
        val host = uri.host ?: return false
        val base = Uri.parse(baseUrl).host ?: return false
        val normalizedHost = host.lowercase()
        val normalizedBase = base.lowercase()
        // A subdomain matches only after a dot: base h.org admits a.h.org but not xh.org.
        return normalizedHost == normalizedBase || normalizedHost.endsWith(".$normalizedBase")
    }

}
