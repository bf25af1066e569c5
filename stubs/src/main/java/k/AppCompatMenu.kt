// Stand-ins for AppCompat internals: l_2 = MenuBuilder.Callback (a = onMenuItemSelected, j = onMenuModeChange),
// n_2 = MenuBuilder, ActionMenuViewFields = the private fields of ActionMenuView its menu callback reads
// (E = the item click listener, z = the menu builder callback).
package k

import android.view.MenuItem

interface l_2 {
    fun a(menu: n_2, item: MenuItem): Boolean
    fun j(menu: n_2)
}

open class n_2

class ActionMenuViewFields(@JvmField var E: Any? = null, @JvmField var z: l_2? = null)
