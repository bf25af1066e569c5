/*
 * Tracks whether the app is visible by setting BlypApp.isForeground on lifecycle start and stop;
 * stopping also clears BlypApp.isCallActive.
 */
package app.webview

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ru.elmelia.mobile.BlypApp

class AppForegroundObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        BlypApp.isForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        BlypApp.isForeground = false
        BlypApp.isCallActive = false
    }
}
