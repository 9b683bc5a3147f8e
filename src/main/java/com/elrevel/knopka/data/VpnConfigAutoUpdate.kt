/*
 * Drives a periodic refetch of VPN configs with AlarmManager. start sets the shared active flag
 * and arms an alarm, and stop clears it and cancels. Each alarm reaches onAlarm, which re-arms,
 * fetches on an IO coroutine under a wake lock, then re-arms again. The flag is touched only under
 * lock, and arm always cancels before scheduling, so at most one alarm from here is pending.
 */
package com.elrevel.knopka.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object VpnConfigAutoUpdate {
    private const val REQUEST_CODE = 71

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    /**
     * While false, arm only cancels and alarm work is skipped.
     */
    private var active = false

    fun start(context: Context) {
        val app = context.applicationContext
        synchronized(lock) {
            active = true
        }
        arm(app)
    }

    fun restart(context: Context) {
        arm(context.applicationContext)
    }

    fun stop(context: Context) {
        val app = context.applicationContext
        synchronized(lock) {
            active = false
            cancel(app)
        }
    }

    internal fun onAlarm(context: Context, done: () -> Unit) {
        val app = context.applicationContext
        if (!isActive()) {
            done()
            return
        }
        // Arming before the fetch keeps the schedule going if the fetch throws; the second check
        // catches a stop that ran meanwhile.
        arm(app)
        if (!isActive()) {
            done()
            return
        }

        scope.launch {
            val wakeLock = fetchWakeLock(app)
            try {
                if (!isActive()) return@launch
                val store = VpnSettingsStore(app)
                val snapshot = store.loadSnapshot()
                // A blank URL or non-positive interval means auto update is off, so nothing is
                // fetched or re-armed.
                if (snapshot.updateUrl.isBlank() || snapshot.updateIntervalMinutes <= 0) return@launch
                VpnConfigUpdater.fetchConfigs(store)
                // Re-arming restarts the countdown from now, using the interval stored at that
                // moment.
                if (isActive()) arm(app)
            } finally {
                // Release the wake lock and signal completion on every path
                runCatching {
                    if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
                }
                done()
            }
        }
    }

    internal fun isActive(): Boolean = synchronized(lock) { active }

    internal fun arm(context: Context) {
        synchronized(lock) {
            cancel(context)
            if (!active) return

            val intervalMinutes = VpnSettingsStore(context).loadSnapshot().updateIntervalMinutes
            if (intervalMinutes <= 0) return

            // Example: 15 minutes schedules the alarm 900,000 ms of elapsed realtime ahead, a
            // clock that keeps counting during sleep.
            val triggerAt = SystemClock.elapsedRealtime() + intervalMinutes * 60_000L
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            val pendingIntent = pendingIntent(context)

            // Without exact-alarm permission on Android 12 and later, falls back to an inexact
            // alarm that can still fire while idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            }
        }
    }

    private fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(pendingIntent(context))
    }

    /**
     * The fixed request code and identical intent let cancel match the alarm arm set.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, VpnConfigUpdateReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun fetchWakeLock(context: Context): PowerManager.WakeLock? {
        return runCatching {
            context.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "knopka:config-update")
                .apply {
                    // Not reference counted, so one release frees it; the 35 s timeout frees it if
                    // the fetch hangs.
                    setReferenceCounted(false)
                    acquire(35_000L)
                }
        }.getOrNull()
    }
}
