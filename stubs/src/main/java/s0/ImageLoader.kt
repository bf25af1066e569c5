// Stand-ins for coil internals: j_2 = RealImageLoader (c() = its memory cache, g = its ComponentRegistry, whose c
// lists the keyers with the data class each takes), c_2 = EventListener.
package s0

import z0.RealMemoryCache

class j_2(@JvmField val g: Registry, private val memoryCache: RealMemoryCache? = null) {
    fun c(): RealMemoryCache? = memoryCache

    class Registry(@JvmField val c: List<Pair<Any, Class<*>>> = emptyList())
}

interface c_2
