/*
 * Forwards the broadcast to VpnConfigAutoUpdate.onAlarm, keeping it open through goAsync until the
 * callback calls finish.
 */
package com.elrevel.knopka.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VpnConfigUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val pending = goAsync()
        VpnConfigAutoUpdate.onAlarm(context) {
            pending.finish()
        }
    }
}
