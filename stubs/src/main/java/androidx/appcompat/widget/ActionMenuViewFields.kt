// Stand-in for the package-private fields of AppCompat's ActionMenuView that its menu callback reads.
package androidx.appcompat.widget

import androidx.appcompat.view.menu.MenuBuilder

class ActionMenuViewFields(
    @JvmField var onMenuItemClickListener: Any? = null,
    @JvmField var menuBuilderCallback: MenuBuilder.Callback? = null,
)
