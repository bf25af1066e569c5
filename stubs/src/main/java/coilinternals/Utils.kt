// Stand-ins for coil's internal utils: allowInexactSize, isAssetUri and allocationByteCountCompat.
package coilinternals

import android.graphics.Bitmap
import android.net.Uri
import coil.request.ImageRequest
import coil.size.Precision

const val ASSET_FILE_PATH_ROOT = "android_asset"

/**
 * AUTOMATIC precision always gives false here, whereas coil can allow an inexact size then.
 */
val ImageRequest.allowInexactSize: Boolean get() = precision == Precision.INEXACT

fun isAssetUri(uri: Uri): Boolean = uri.scheme == "file" && uri.pathSegments.firstOrNull() == ASSET_FILE_PATH_ROOT

val Bitmap.allocationByteCountCompat: Int get() = allocationByteCount
