/*
 * Restarts the Xray core on a background thread while the tunnel stays open, and reports the
 * outcome back on the main handler. Each call to invalidate, park or restart increments a
 * generation counter. A restart captures its own value, and stillCurrent compares it at every
 * step, so outdated threads, posted callbacks and scheduled retries drop out silently. parked is
 * true while the core is stopped or being restarted, and every change to it that comes with
 * onParkedChanged is announced through that callback. A failed start may get one delayed retry;
 * after that, onRestartExhausted is called.
 */
package com.elrevel.knopka.vpn

import android.net.VpnService
import android.os.Handler
import java.util.concurrent.atomic.AtomicInteger

/** Restarts the Xray core without tearing down the TUN. */
class VpnCoreRecovery(
    private val service: VpnService,
    private val tunnel: VpnTunnel,
    private val mainHandler: Handler,
    private val healthTimer: VpnDeadlineTimer,
    private val configProvider: () -> String,
    private val isSessionActive: () -> Boolean,
    private val onCoreShutdown: () -> Unit,
    private val onParkedChanged: () -> Unit,
    private val onRestartSucceeded: (generation: Int) -> Unit,
    private val onRestartExhausted: () -> Unit,
    private val onOffline: () -> Unit,
) {
    /**
     * Volatile, so a read on any thread sees the latest write.
     */
    @Volatile
    var parked: Boolean = false
        private set

    /**
     * Atomic because the restart thread reads it while the main thread may increment it.
     */
    private val generation = AtomicInteger(0)
    /**
     * Counts failed starts in the current restart chain. A value of 2 or more ends the chain.
     */
    private var startFails = 0

    /**
     * Supersedes any restart in flight or retry waiting, without changing parked.
     */
    fun invalidate() {
        generation.incrementAndGet()
        startFails = 0
    }

    /**
     * Incrementing the generation before stopping the core makes any in-flight restart drop its
     * result instead of bringing the core back.
     */
    fun park() {
        parked = true
        generation.incrementAndGet()
        startFails = 0
        XrayCore.stopSilently()
        tunnel.unpin()
        onParkedChanged()
    }

    /**
     * Does not increment the generation, so a restart already running still completes.
     */
    fun clearParked() {
        parked = false
        startFails = 0
    }

    fun restart(
        reason: String,
        allowRetry: Boolean,
    ) {
        // Does nothing if the session has ended or the tunnel is closed.
        if (!isSessionActive() || !tunnel.isOpen) return

        // When offline, parked is left unchanged and the offline path is taken instead.
        if (!NetworkChecker.hasInternet(service)) {
            onOffline()
            return
        }

        // A blank config ends recovery at once, without starting a thread.
        val cfg = configProvider().trim()
        if (cfg.isEmpty()) {
            VpnSessionLog.log("Core restart aborted — empty config")
            onRestartExhausted()
            return
        }

        // Takes a fresh generation for this restart and stays parked until a start succeeds.
        val restartGeneration = generation.incrementAndGet()
        parked = true
        onParkedChanged()

        Thread(
            {
                try {
                    if (!stillCurrent(restartGeneration)) return@Thread
                    if (!tunnel.isOpen) {
                        mainHandler.post {
                            if (!stillCurrent(restartGeneration)) return@post
                            VpnSessionLog.log("Core restart failed — TUN closed")
                            onRestartExhausted()
                        }
                        return@Thread
                    }

                    if (!tunnel.refreshUnderlyingNetwork()) {
                        mainHandler.post {
                            if (!stillCurrent(restartGeneration)) return@post
                            VpnSessionLog.log("Core restart failed — no upstream")
                            onRestartExhausted()
                        }
                        return@Thread
                    }

                    // The old core is stopped only after an upstream network is bound. Currency
                    // and the tunnel are checked again afterwards, since either may have changed
                    // during the stop.
                    XrayCore.stopSilently()
                    if (!stillCurrent(restartGeneration)) return@Thread
                    if (!tunnel.isOpen) {
                        mainHandler.post {
                            if (!stillCurrent(restartGeneration)) return@post
                            VpnSessionLog.log("Core restart failed — TUN closed")
                            onRestartExhausted()
                        }
                        return@Thread
                    }

                    val tunFd = tunnel.fd()
                    val started =
                        XrayCore.start(
                            configJson = cfg,
                            tunFd = tunFd,
                            onShutdown = { mainHandler.post { onCoreShutdown() } },
                            onStatus = { msg ->
                                if (msg.isNotBlank()) {
                                    VpnSessionLog.log("xray: $msg")
                                }
                            },
                            allow = { stillCurrent(restartGeneration) && tunnel.isOpen },
                        )

                    // The outcome is applied on the main thread and dropped if it was superseded
                    // or the session has ended.
                    mainHandler.post {
                        if (!stillCurrent(restartGeneration) || !isSessionActive()) return@post
                        if (started) {
                            startFails = 0
                            parked = false
                            VpnSessionLog.log("Core restarted ($reason)")
                            onParkedChanged()
                            onRestartSucceeded(restartGeneration)
                        } else {
                            VpnSessionLog.log("Core restart failed ($reason)")
                            startFails++
                            if (allowRetry && startFails < 2) {
                                healthTimer.schedule(VpnTiming.CORE_RESTART_RETRY_MS) {
                                    mainHandler.post {
                                        if (!stillCurrent(restartGeneration)) return@post
                                        restart("$reason-retry", allowRetry = false)
                                    }
                                }
                                onParkedChanged()
                            } else {
                                startFails = 0
                                onRestartExhausted()
                            }
                        }
                    }
                } catch (e: Exception) {
                    mainHandler.post {
                        if (!stillCurrent(restartGeneration)) return@post
                        VpnSessionLog.log("Core restart failed — ${e.message ?: "error"}")
                        onRestartExhausted()
                    }
                }
            },
            "knopka-core-restart",
        ).start()
    }

    /**
     * A restart is current only if no newer generation exists and the session is still active.
     */
    fun stillCurrent(restartGeneration: Int): Boolean = restartGeneration == generation.get() && isSessionActive()
}
