// Stand-ins for coil internals: l_2 = coil.size.Dimension (the parent of C0.a_2), d_2 = coil's bitmap utilities
// (B = allocationByteCountCompat).
package n2

import android.graphics.Bitmap

interface l_2

object d_2 {
    fun B(bitmap: Bitmap): Int = bitmap.allocationByteCount
}
