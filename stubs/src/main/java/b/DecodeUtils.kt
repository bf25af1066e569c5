// Stand-in for coil's internal DecodeUtils (b.x_2): k = computeSizeMultiplier.
package b

import C0.g_2

object x_2 {
    // FILL covers the target (the larger ratio), FIT fits inside it (the smaller).
    fun k(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scale: g_2): Double {
        val widthRatio = dstWidth.toDouble() / srcWidth
        val heightRatio = dstHeight.toDouble() / srcHeight
        return if (scale == g_2.FILL) maxOf(widthRatio, heightRatio) else minOf(widthRatio, heightRatio)
    }
}
