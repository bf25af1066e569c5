// Stand-ins for AndroidX internals: Q_2 = the MenuProvider FragmentManager registers (a = the FragmentManager,
// o = dispatchOptionsItemSelected); H_2 = the activity whose lifecycle (f, a = addObserver) TaskRunner kind 2
// observes.
package androidx.fragment.app

import android.view.MenuItem

class Q_2(@JvmField val a: Manager) {
    fun interface Manager {
        fun o(item: MenuItem): Boolean
    }
}

open class H_2 {
    @JvmField val f = Lifecycle()

    class Lifecycle {
        @JvmField val observers = ArrayList<Any>()

        fun a(observer: Any) {
            observers.add(observer)
        }
    }
}
