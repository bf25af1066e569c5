// Stand-in for coil's internal RealWeakMemoryCache (K.j_2): g_3 = the weakly held bitmaps per key, f = lookups
// since the last clean-up, a() = cleanUp, d = set.
package K

import android.graphics.Bitmap
import java.lang.ref.WeakReference
import z0.a_2

class j_2 {
    @JvmField val g_3 = HashMap<a_2, ArrayList<Entry>>()
    @JvmField var f = 0

    class Entry(@JvmField val b: WeakReference<Bitmap>, @JvmField val c: Map<String, Any>)

    @Synchronized
    fun d(key: a_2, bitmap: Bitmap, extras: Map<String, Any>, size: Int) {
        g_3.getOrPut(key) { ArrayList() }.add(Entry(WeakReference(bitmap), extras))
    }

    // Drops collected bitmaps and the keys left without any.
    @Synchronized
    fun a() {
        f = 0
        g_3.values.forEach { entries -> entries.removeAll { it.b.get() == null } }
        g_3.values.removeAll { it.isEmpty() }
    }
}
