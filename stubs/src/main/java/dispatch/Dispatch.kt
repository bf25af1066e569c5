// Stand-ins for androidx.activity internals: Dispatcher = OnBackPressedDispatcher, DispatcherObserver = the
// lifecycle observer an activity adds so the dispatcher is wired to it once the activity is created.
package dispatch

import androidx.fragment.app.H_2

class Dispatcher

class DispatcherObserver(@JvmField val dispatcher: Dispatcher, @JvmField val host: H_2)
