package ru.elmelia.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.AppSession
import webview.Ringer

/**
 * The call notification's Decline button and its swipe-away (delete intent).
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Declining stops the ringtone and removes the call's notification.
            ACTION_DECLINE_CALL -> AppSession.cancelCallNotification(context, intent.getStringExtra("call_id"))
            // The notification is already gone; only the ringtone is left to stop.
            ACTION_STOP_CALL_RINGTONE -> Ringer.stop()
        }
    }

    private companion object {
        const val ACTION_DECLINE_CALL = "ru.elmelia.mobile.action.DECLINE_CALL"
        const val ACTION_STOP_CALL_RINGTONE = "ru.elmelia.mobile.action.STOP_CALL_RINGTONE"
    }
}
