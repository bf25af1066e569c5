// Stand-ins for coil's request internals: i = ImageRequest (a = context, o = memory cache policy, y = parameters),
// p_2 = SuccessResult.
package B0

import android.content.Context
import android.graphics.drawable.Drawable
import coil.decode.DataSource
import coil.size.Precision

class i(
    @JvmField val a: Context,
    @JvmField val o: CachePolicy = CachePolicy(true),
    @JvmField val y: Parameters = Parameters(emptyMap()),
    @JvmField val precision: Precision = Precision.EXACT,
    @JvmField val allowHardware: Boolean = true,
)

// f = readEnabled
class CachePolicy(@JvmField val f: Boolean)

// f = the parameter entries
class Parameters(@JvmField val f: Map<String, Any>)

class p_2(
    val drawable: Drawable,
    val request: i,
    val dataSource: DataSource,
    val memoryCacheKey: z0.a_2?,
    val diskCacheKey: String?,
    val isSampled: Boolean,
    val isPlaceholderCached: Boolean,
)
