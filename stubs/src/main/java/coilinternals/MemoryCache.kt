// Stand-ins for coil's internal memory cache: StrongMemoryCache, RealWeakMemoryCache (cache = the weakly held
// bitmaps per key, operationsSinceCleanUp = lookups since the last clean-up) and RealMemoryCache.
package coilinternals

import android.graphics.Bitmap
import coil.memory.MemoryCache
import java.lang.ref.WeakReference

interface StrongMemoryCache {
    fun set(key: MemoryCache.Key, bitmap: Bitmap, extras: Map<String, Any>)
    fun get(key: MemoryCache.Key): MemoryCache.Value?
}

class RealWeakMemoryCache {
    @JvmField val cache = HashMap<MemoryCache.Key, ArrayList<InternalValue>>()
    @JvmField var operationsSinceCleanUp = 0

    class InternalValue(@JvmField val bitmap: WeakReference<Bitmap>, @JvmField val extras: Map<String, Any>)

    @Synchronized
    fun set(key: MemoryCache.Key, bitmap: Bitmap, extras: Map<String, Any>, size: Int) {
        /**
         * This appends without using size or counting operations, whereas coil sorts by size,
         * replaces a repeated bitmap and periodically cleans up.
         */
        cache.getOrPut(key) { ArrayList() }.add(InternalValue(WeakReference(bitmap), extras))
    }

    // Drops collected bitmaps and the keys left without any.
    @Synchronized
    fun cleanUp() {
        operationsSinceCleanUp = 0
        cache.values.forEach { values -> values.removeAll { it.bitmap.get() == null } }
        cache.values.removeAll { it.isEmpty() }
    }
}

class RealMemoryCache(@JvmField val strongMemoryCache: StrongMemoryCache, @JvmField val weakMemoryCache: RealWeakMemoryCache)
