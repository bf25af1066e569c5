// Stand-in for the androidx.activity internal lifecycle observer that a ComponentActivity adds so that its
// OnBackPressedDispatcher takes the activity's OnBackInvokedDispatcher once the activity is created.
package androidx.activity

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class DispatcherObserver(
    @JvmField val dispatcher: OnBackPressedDispatcher,
    @JvmField val host: ComponentActivity,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            dispatcher.setOnBackInvokedDispatcher(host.onBackInvokedDispatcher)
        }
    }
}
