/*
 * Maps a regex match to an Int, or 0 if it is not numeric, or maps a Byte to two-digit hex.
 */
package app.webview

class ValueConverter(
    private val kind: Int,
) : (Any) -> Any {
    override fun invoke(value: Any): Any = when (kind) {
        0 -> (value as MatchResult).value.toIntOrNull() ?: 0
        else -> java.lang.String.format("%02x", value as Byte)
    }
}
