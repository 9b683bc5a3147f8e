/*
 * Starts XrayCore on its own named thread and blocks the caller only until a deadline on the
 * elapsedRealtime clock. The core gets a predicate that turns false once the caller gives up, the
 * session stops continuing or the deadline passes. A start that ends in time, with the session
 * still wanted, returns its own result. Every other outcome clears the predicate, waits up to 2 s
 * for the thread and stops a core that did start, then reports false.
 */
package com.elrevel.knopka.vpn

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

object VpnTimeouts {
    /**
     * Aborts when told to stop or once the clock reaches the deadline; with a deadline of 10_000
     * and now 10_000 it aborts.
     */
    fun shouldAbort(deadlineElapsedMs: Long, shouldContinue: () -> Boolean): Boolean =
        !shouldContinue() || SystemClock.elapsedRealtime() >= deadlineElapsedMs

    @Throws(InterruptedException::class)
    fun startXrayBeforeDeadline(
        deadlineElapsedMs: Long,
        threadName: String,
        shouldContinue: () -> Boolean,
        configJson: String,
        tunFd: Int,
        onCoreShutdown: () -> Unit,
        onStatus: (String) -> Unit = {},
    ): Boolean {
        if (!shouldContinue()) return false

        // A deadline of 15_000 at now 12_000 leaves 3_000 ms to wait; zero or less means it has
        // already passed.
        val remainingMs = deadlineElapsedMs - SystemClock.elapsedRealtime()
        if (remainingMs <= 0L) return false

        // Cleared once the caller gives up, so the core stops trying to start.
        val keepStarting = AtomicBoolean(true)
        val startOk = AtomicBoolean(false)

        val thread = Thread(
            {
                startOk.set(
                    XrayCore.start(
                        configJson,
                        tunFd,
                        onCoreShutdown,
                        onStatus,
                    ) {
                        keepStarting.get() &&
                            shouldContinue() &&
                            SystemClock.elapsedRealtime() < deadlineElapsedMs
                    },
                )
            },
            threadName,
        )
        thread.start()

        try {
            thread.join(remainingMs)
            val deadlinePassed = SystemClock.elapsedRealtime() >= deadlineElapsedMs
            val sessionStillActive = shouldContinue()

            // Success needs all three; a late finish, an ended session or a still-running thread
            // each fall through to cleanup.
            if (sessionStillActive && !deadlinePassed && !thread.isAlive) {
                return startOk.get()
            }

            keepStarting.set(false)
            if (thread.isAlive) {
                thread.join(STARTUP_SHUTDOWN_JOIN_MS)
            }
            // A core that reported success is stopped here only if the session still stands;
            // stopSilently is skipped once the session has ended.
            if (startOk.get() && sessionStillActive) {
                XrayCore.stopSilently()
            }
            return false
        } catch (_: InterruptedException) {
            val sessionStillActive = shouldContinue()
            keepStarting.set(false)
            // Catching the exception clears the thread's interrupt flag, so this join can wait its
            // full time before the flag is set again.
            thread.join(STARTUP_SHUTDOWN_JOIN_MS)
            if (startOk.get() && sessionStillActive) {
                XrayCore.stopSilently()
            }
            // The interrupt is handed back to the caller's thread.
            Thread.currentThread().interrupt()
            return false
        }
    }

    private const val STARTUP_SHUTDOWN_JOIN_MS = 2_000L
}
