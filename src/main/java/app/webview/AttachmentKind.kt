package app.webview

/**
 * Media and Audio rows carry a uri and are selected; the others open something when tapped.
 */
enum class AttachmentKind { Empty, Camera, Media, Audio, Library, FullLibrary, Details }
