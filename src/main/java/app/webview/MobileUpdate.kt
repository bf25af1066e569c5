/*
 * Immutable data for an available app update: version, notes, download URL, checksum and size.
 */
package app.webview

internal data class MobileUpdate(
    val version: String,
    val notes: String,
    val url: String,
    val sha256: String,
    val size: Long
)
