/*
 * Groups the delays and counts, in milliseconds, for connecting, probing, reconnecting and falling
 * back between servers.
 */
package com.elrevel.knopka.vpn

object VpnTiming {
    const val CONNECT_TIMEOUT_MS = 5_000L
    const val PROBE_TIMEOUT_MS = 5_000L
    const val SWITCH_TIMEOUT_MS = 30_000L
    const val PROBE_FAILS_BEFORE_SWITCH = 2
    const val MIN_CONNECT_INTERVAL_MS = 5_000L
    const val PROBE_AFTER_CONNECT_MS = 5_000L
    const val RECONNECT_AFTER_NETWORK_MS = 3_000L
    const val RECONNECT_AFTER_CORE_STOP_MS = 3_000L
    const val RECONNECT_WAIT_BUSY_MS = 1_000L
    const val BRIEF_OFFLINE_SOFT_RECOVER_MS = 3_000L
    const val CORE_RESTART_RETRY_MS = 1_500L
    /**
     * 30 minutes.
     */
    const val PREFER_PRIMARY_AFTER_SECONDARY_MS = 30 * 60_000L

    val PROBE_OK_DELAYS_MS = longArrayOf(10_000L, 20_000L, 30_000L)
    val CONNECT_RETRY_DELAYS_MS = longArrayOf(5_000L, 10_000L, 20_000L, 30_000L)

    /**
     * Clamps the step to the table, so step -1 gives 10_000 and step 5 gives 30_000.
     */
    fun probeOkDelayMs(step: Int): Long =
        PROBE_OK_DELAYS_MS[step.coerceIn(0, PROBE_OK_DELAYS_MS.lastIndex)]
}
