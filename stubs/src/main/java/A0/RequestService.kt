// Stand-in for coil's internal RequestService (A0.h): l = isConfigValidForHardware.
package A0

import android.graphics.Bitmap
import B0.i

class h {
    companion object {
        // A hardware bitmap only suits a request that allows hardware bitmaps.
        fun l(request: i, config: Bitmap.Config): Boolean =
            config != Bitmap.Config.HARDWARE || request.allowHardware
    }
}
