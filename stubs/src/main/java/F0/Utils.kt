// Stand-ins for coil's internal utils: d_2.a = allowInexactSize(request), f_2.d = isAssetUri (a = the first path
// segment of an asset uri).
package F0

import android.net.Uri
import coil.size.Precision

object d_2 {
    fun a(request: B0.i): Boolean = request.precision == Precision.INEXACT
}

object f_2 {
    const val a = "android_asset"

    fun d(uri: Uri): Boolean = uri.scheme == "file" && uri.pathSegments.firstOrNull() == a
}
