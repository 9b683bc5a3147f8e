/*
 * Gives a short vibration on connect, but only while the app is in the foreground and the device
 * has a vibrator. From API 26 (Android O) it vibrates for 80 ms at amplitude 220. Older versions
 * take only the duration.
 */
package com.elrevel.knopka.vpn

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.content.ContextCompat

object VpnHaptics {
    fun pulseConnected(context: Context) {
        if (!isAppInForeground()) return
        val vibrator = ContextCompat.getSystemService(context, Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(80, 220))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(80)
        }
    }

    /** True only when this process has foreground importance. */
    private fun isAppInForeground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Lower importance values mean more foreground, so values at or below
        // IMPORTANCE_FOREGROUND count.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
