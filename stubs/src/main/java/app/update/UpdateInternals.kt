// Stand-ins for library internals ResponseHandler implements or reads: Z_2 = a state/progress listener whose
// callbacks the app ignores; ToolbarMenuItemClickListener = AppCompat Toolbar's menu item click listener (its
// Toolbar's MenuHostHelper holds the registered MenuProviders).
package app.update

import java.util.concurrent.CopyOnWriteArrayList

interface Z_2 {
    fun d(state: Int)
    fun i(step: Int, progress: Float)
    fun e(attemptCount: Int)
    fun f(code: Int)
}

class ToolbarMenuItemClickListener(@JvmField val toolbar: Toolbar) {
    class Toolbar(@JvmField val menuHostHelper: MenuHostHelper)
    class MenuHostHelper(@JvmField val menuProviders: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList())
}
