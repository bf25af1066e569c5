package ru.elmelia.mobile

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp

import app.core.AppSession
import app.webview.AppForegroundObserver
import app.webview.ServerUrls

class BlypApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundObserver())
        // The server the user saved last time wins over the built-in default.
        getSharedPreferences("blyp_server_config", Context.MODE_PRIVATE)
            .getString("base_url", null)
            ?.takeIf { it.isNotBlank() }
            ?.let { ServerUrls.baseUrl = it }
        AppSession.ensureNotificationChannels(this)
        // Without Google services on the device the token request fails later and is retried.
        runCatching { FirebaseApp.initializeApp(this) }.onFailure { Log.w("BLYP", "firebase init failed", it) }
    }

    companion object {
        @Volatile
        var isForeground = false

        @Volatile
        var isCallActive = false
    }
}
