package app.tasks

import android.graphics.Typeface

/** Told when a font requested in the background has loaded (TaskRunner kind 0 posts it). */
interface TypefaceCallback {
    fun onTypefaceLoaded(typeface: Typeface)
}
