// Stand-ins for coil's internal disk cache: c_2 = DiskLruCache.Editor (d = the cache, also the lock; a = its
// entry, whose a is the key; a(success) = complete), Cache = DiskLruCache (i = get), j_2 = RealDiskCache's snapshot.
package u0

class c_2(@JvmField val d: Cache, @JvmField val a: Entry) {
    // Only a successful edit becomes readable.
    fun a(success: Boolean) {
        if (success) d.entries[a.a] = a
    }
}

class Cache {
    val entries = HashMap<String, Entry>()

    fun i(key: String): Entry? = entries[key]
}

class Entry(@JvmField val a: String)

class j_2(@JvmField val snapshot: Entry)
