/*
 * Runs at most one pending action at a time. schedule cancels any earlier one and starts a thread
 * that sleeps for the delay. When it wakes, the thread checks under the lock that it is still the
 * latest. generation and waiter are read and written only while holding lock. The action runs on
 * the timer thread, under a partial wake lock.
 */
package com.elrevel.knopka.vpn

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

/** One-shot timer on a dedicated thread that runs its action under a short wake lock. */
class VpnDeadlineTimer(
    context: Context,
    private val threadName: String,
) {
    private val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val lock = Any()

    /**
     * The thread currently waiting. It is null once the thread has fired or been cancelled.
     */
    private var waiter: Thread? = null
    private var generation = 0

    fun schedule(
        delayMs: Long,
        onFire: () -> Unit,
    ) {
        synchronized(lock) {
            cancelLocked()
            val gen = ++generation
            val thread = Thread({ fireAfterDelay(delayMs, onFire, gen) }, threadName)
            thread.start()
            waiter = thread
        }
    }

    private fun fireAfterDelay(
        delayMs: Long,
        action: () -> Unit,
        gen: Int,
    ) {
        // Returns early if interrupted. The check that follows then rejects the cancelled thread.
        sleepUntil(delayMs)
        val shouldFire =
            synchronized(lock) {
                (gen == generation && Thread.currentThread() == waiter).also { fire ->
                    // Clearing waiter in the same locked block means a later cancel won't
                    // interrupt the thread while it runs the action.
                    if (fire) waiter = null
                }
            }
        if (!shouldFire) return
        withShortWakeLock(action)
    }

    fun cancel() {
        synchronized(lock) {
            cancelLocked()
        }
    }

    private fun cancelLocked() {
        // Incrementing the generation stops a thread that has already woken from firing, even if
        // the interrupt comes too late to cut its sleep short.
        generation++
        waiter?.interrupt()
        waiter = null
    }

    /**
     * Sleeps in slices of at most one second, checking each time against elapsedRealtime. For
     * example, a delay of 2500 sleeps 1000, then 1000, then 500.
     */
    private fun sleepUntil(delayMs: Long) {
        val deadline = SystemClock.elapsedRealtime() + delayMs
        while (!Thread.currentThread().isInterrupted) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) return
            try {
                Thread.sleep(minOf(remaining, 1_000L))
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /**
     * The wake lock times out after 15 seconds and is not reference-counted, so a single release
     * frees it. If it cannot be acquired, the action still runs without it.
     */
    private fun withShortWakeLock(action: () -> Unit) {
        val wl =
            runCatching {
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "knopka:$threadName")
                    .apply {
                        setReferenceCounted(false)
                        acquire(15_000L)
                    }
            }.getOrNull()
        try {
            action()
        } finally {
            runCatching {
                if (wl != null && wl.isHeld) wl.release()
            }
        }
    }
}
