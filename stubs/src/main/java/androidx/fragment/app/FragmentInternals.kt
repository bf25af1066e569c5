// Stand-in for the AndroidX Fragment internal MenuProvider that FragmentManager registers (its FragmentManager
// handles a selected item in dispatchOptionsItemSelected).
package androidx.fragment.app

import android.view.MenuItem

class FragmentManagerMenuProvider(@JvmField val fragmentManager: Manager) {
    fun interface Manager {
        fun dispatchOptionsItemSelected(item: MenuItem): Boolean
    }
}
