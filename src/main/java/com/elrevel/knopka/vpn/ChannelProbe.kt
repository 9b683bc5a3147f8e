/*
 * Checks whether the active Xray channel carries traffic by timing a request through XrayCore. The
 * measurement runs on its own daemon thread, and the caller blocks until it returns or the timeout
 * expires; any failure becomes -1.
 */
package com.elrevel.knopka.vpn

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Proof-of-life probe for the active Xray channel.
 * Measures the delay to [URL], giving up after 5s and returning -1.
 */
object ChannelProbe {
    const val URL = "https://www.youtube.com/generate_204"

    fun measureActive(url: String = URL): Long =
        measureWithTimeout {
            XrayCore.measureDelay(url)
        }

    /**
     * Returns -1 on timeout or on any exception thrown by the block.
     */
    private fun measureWithTimeout(block: () -> Long): Long {
        val task = FutureTask(Callable { block() })
        // The thread is a daemon so that a stuck measurement cannot keep the process alive.
        val worker = Thread(task, "knopka-probe-measure").apply { isDaemon = true }
        worker.start()
        return try {
            task.get(VpnTiming.PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Interruption is only a request; a blocked native call may keep running in the
            // background.
            worker.interrupt()
            VpnSessionLog.log("Probe timeout (5000ms)")
            -1L
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * A delay of zero counts as success; only negative values mean failure.
     */
    fun ok(delayMs: Long): Boolean = delayMs >= 0L
}
