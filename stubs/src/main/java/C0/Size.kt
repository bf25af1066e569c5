// Stand-ins for coil.size as the app's code calls it: h = Size (a, b = width, height; c = ORIGINAL), a_2 =
// Dimension.Pixels (e = px), Undefined = Dimension.Undefined, g_2 = Scale.
package C0

import n2.l_2

data class h(@JvmField val a: l_2, @JvmField val b: l_2) {
    companion object {
        @JvmField val c = h(Undefined, Undefined)
    }
}

data class a_2(@JvmField val e: Int) : l_2

object Undefined : l_2

enum class g_2 { FILL, FIT }
