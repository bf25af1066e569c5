// Stand-ins for coil's internal memory cache (coil.memory): a_2 = MemoryCache.Key (g = extras), b_2 =
// MemoryCache.Value (a = bitmap, b = extras), g_2 = StrongMemoryCache (b = set, h = get), RealMemoryCache (a = the
// strong cache, b = the weak cache).
package z0

import android.graphics.Bitmap

data class a_2(val key: String, @JvmField val g: Map<String, String> = emptyMap())

class b_2(@JvmField val a: Bitmap, @JvmField val b: Map<String, Any>)

interface g_2 {
    fun b(key: a_2, bitmap: Bitmap, map: Map<String, Any>)
    fun h(key: a_2): b_2?
}

class RealMemoryCache(@JvmField val a: g_2, @JvmField val b: K.j_2)
