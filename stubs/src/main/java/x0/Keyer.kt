// Stand-in for coil's Keyer as the app's code calls it (x0.b_2): a = key(data, options).
package x0

import coil.request.Options

fun interface b_2<T : Any> {
    fun a(data: T, options: Options): String?
}
