// Stand-ins for coil internals that Kotlin can't reach from outside coil: RealImageLoader (its memory cache and
// its ComponentRegistry, whose keyers list each keyer with the data class it takes), RequestService and
// RealInterceptorChain.
package coilinternals

import android.graphics.Bitmap
import coil.ComponentRegistry
import coil.request.ImageRequest

class RealImageLoader(@JvmField val components: ComponentRegistry, @JvmField val memoryCache: RealMemoryCache? = null)

/**
 * Unlike coil, this lacks the check that refuses hardware bitmaps for attached views without
 * hardware acceleration.
 */
object RequestService {
    // A hardware bitmap only suits a request that allows hardware bitmaps.
    fun isConfigValidForHardware(request: ImageRequest, config: Bitmap.Config): Boolean =
        config != Bitmap.Config.HARDWARE || request.allowHardware
}

class RealInterceptorChain(@JvmField val isPlaceholderCached: Boolean)
