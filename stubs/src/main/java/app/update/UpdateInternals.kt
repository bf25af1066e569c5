// Stand-ins for library internals ResponseHandler implements or reads: Z_2 = a state/progress listener whose
// callbacks the app ignores; W0_2 = AppCompat Toolbar's menu item click listener (f = the Toolbar, L = its
// MenuHostHelper, g = the registered MenuProviders).
package app.update

import java.util.concurrent.CopyOnWriteArrayList

interface Z_2 {
    fun d(state: Int)
    fun i(step: Int, progress: Float)
    fun e(attemptCount: Int)
    fun f(code: Int)
}

class W0_2(@JvmField val f: Toolbar) {
    class Toolbar(@JvmField val L: MenuHost)
    class MenuHost(@JvmField val g: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList())
}
