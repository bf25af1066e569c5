// Stand-in for coil's internal RealInterceptorChain (w0.j_2): g = isPlaceholderCached.
package w0

class j_2(@JvmField val g: Boolean)
