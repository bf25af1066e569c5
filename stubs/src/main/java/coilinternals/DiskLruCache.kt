// Stand-ins for coil's internal disk cache: DiskLruCache (get = read an entry back), its Editor (cache = the cache,
// also the lock; complete(success) ends the edit) and RealDiskCache's snapshot of an entry.
package coilinternals

class DiskLruCache {
    /**
     * Held in memory and never evicted, unlike coil's file-backed, size-limited DiskLruCache.
     */
    val entries = HashMap<String, Entry>()

    fun get(key: String): Entry? = entries[key]

    class Entry(@JvmField val key: String)

    class Editor(@JvmField val cache: DiskLruCache, @JvmField val entry: Entry) {
        // Only a successful edit becomes readable.
        fun complete(success: Boolean) {
            if (success) cache.entries[entry.key] = entry
        }
    }
}

class RealSnapshot(@JvmField val snapshot: DiskLruCache.Entry)
