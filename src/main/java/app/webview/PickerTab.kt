package app.webview

enum class PickerTab { Gallery, Files, Music }
