/*
 * Runs one VPN session for a VpnService: it connects on a worker thread, checks the tunnel with
 * periodic health probes, moves between a PRIMARY and a SECONDARY channel, parks the core while
 * the upstream is offline and schedules reconnects. Control normally flows start → requestConnect
 * → connect thread → onConnectFinished → scheduleFirstProbe → runProbe → onProbeFinished, which
 * either schedules the next probe or calls switchToChannel. Network listener events go into
 * onInternetLost and onUpstreamReady. These decide whether to defer, restart the core in place,
 * reopen the TUN or reconnect from scratch. Worker threads and timers never change session state
 * directly. They post to mainHandler, and each result is dropped when the generation counter it
 * captured no longer matches.
 */
package com.elrevel.knopka.vpn

import android.net.VpnService
import android.os.Handler
import android.os.SystemClock
import com.elrevel.knopka.data.VpnConfigAutoUpdate
import com.elrevel.knopka.data.VpnSettingsStore
import com.elrevel.knopka.data.VpnTunParams
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds all session state for the service. onStopService is invoked only from stopSession, and
 * only when the caller asks for the service to stop.
 */
internal class VpnSession(
    private val service: VpnService,
    private val mainHandler: Handler,
    private val onStopService: () -> Unit,
) {
    /**
     * Owns the TUN interface: the connect and switch threads open it, and releaseTunnel closes it.
     */
    private val tunnel = VpnTunnel(service)
    private val notifier = VpnNotifier(service)
    /**
     * Fires probe and hold callbacks. Each callback re-checks healthGeneration before acting, so
     * cancelled timers that still fire do nothing.
     */
    private val healthTimer = VpnDeadlineTimer(service, "knopka-health-timer")
    /**
     * Fires the delayed requestConnect calls queued by scheduleReconnect.
     */
    private val reconnectTimer = VpnDeadlineTimer(service, "knopka-reconnect-timer")
    /**
     * Set for the length of stopSession, so connect and switch results that arrive during
     * teardown, and nested stopSession calls, see the session as stopping.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Incremented on each connect attempt and on each cancel. The connect thread keeps its value,
     * and a mismatch marks its result as stale.
     */
    private val connectGeneration = AtomicInteger(0)
    /**
     * Bumped by cancelHealthTimersOnly, so any probe or hold callback captured before the bump
     * returns without acting.
     */
    private val healthGeneration = AtomicInteger(0)
    /**
     * Bumped for each new switch and by cancelSwitch. The switch thread polls it to learn that it
     * has been superseded.
     */
    private val switchGeneration = AtomicInteger(0)
    /**
     * Assigned in init, because the callbacks passed to VpnCoreRecovery read coreRecovery back
     * when they run.
     */
    private lateinit var coreRecovery: VpnCoreRecovery

    /**
     * Configs start as null and are overwritten from VpnSettingsStore by refreshConfigsFromStore
     * before connects, switches, flips and probes. A null or blank value means that channel is
     * unavailable.
     */
    private var primaryJson: String? = null
    private var secondaryJson: String? = null
    private var tunnelJson: String? = null
    private var allowedAppKeywords: String = ""
    /**
     * Stored in milliseconds. refreshConfigsFromStore converts from minutes, so 30 min becomes
     * 1_800_000 ms. A value of zero or less turns off the return to PRIMARY.
     */
    private var preferPrimaryAfterSecondaryMs = VpnTiming.PREFER_PRIMARY_AFTER_SECONDARY_MS
    private var activeChannel: VpnChannel = VpnChannel.PRIMARY
    /**
     * True from start until stop, destroy or abandonConnect. Almost every path and posted callback
     * returns early when it is false.
     */
    private var userEnabled = false
    /**
     * connecting and switching are true while a worker thread runs. Many handlers defer or skip
     * work while either is set.
     */
    private var connecting = false
    private var switching = false
    /**
     * Set only after a connect or switch is checked as live. It also stays true while the core is
     * parked, so probes and holds keep running.
     */
    private var tunnelUp = false
    /**
     * A non-null value means a network listener is registered. ensureNetworkListener uses this to
     * register only once.
     */
    private var unregisterNetworkListener: (() -> Unit)? = null
    /**
     * Gate for scheduleReconnect: no reconnect timer is armed while it is false. Only stop,
     * destroy, abandonConnect and stopSession paths clear it.
     */
    private var reconnectWhenOnline = false
    /**
     * Wall-clock time of the last connect that actually started. It starts at 0, so the first
     * attempt is never throttled.
     */
    private var lastConnectAttemptMs = 0L
    /**
     * Index into CONNECT_RETRY_DELAYS_MS, clamped to its last index by scheduleConnectRetry.
     */
    private var connectRetryStep = 0
    /**
     * Index passed to VpnTiming.probeOkDelayMs. It grows with each OK probe and is reset on
     * failure, switch or cancelHealth.
     */
    private var probeOkStep = 0
    private var probeFailCount = 0
    /**
     * While true, onProbeFinished switches channels after a single failure instead of
     * PROBE_FAILS_BEFORE_SWITCH failures.
     */
    private var awaitingFirstProbe = false
    /**
     * Wall-clock time of the last landing on SECONDARY. Zero means the session is not on
     * SECONDARY, which turns off shouldPreferPrimary.
     */
    private var secondaryLandedAtMs = 0L
    /**
     * Records an upstream event that arrived during connecting or switching. afterTunnelWork
     * replays it once the tunnel work finishes.
     */
    private var upstreamDirty = false
    /**
     * Set when a park begins with the TUN still open. recoverOpenTunnel uses it, with
     * parkedAtElapsedMs measured on elapsedRealtime, to choose between a soft core restart and a
     * TUN reopen.
     */
    private var fullReconnectAfterPark = false
    private var parkedAtElapsedMs = 0L
    /**
     * Thread references are kept only so that they can be interrupted on cancel.
     */
    private var connectThread: Thread? = null
    private var probeThread: Thread? = null
    private var switchThread: Thread? = null

    /**
     * The recovery callbacks read coreRecovery and session state, and they run later from its
     * threads. Every state change is posted to mainHandler, except onRestartSucceeded and
     * onRestartExhausted, which touch state directly: VpnCoreRecovery already calls them on the
     * main thread.
     */
    init {
        coreRecovery = VpnCoreRecovery(
            service = service,
            tunnel = tunnel,
            mainHandler = mainHandler,
            healthTimer = healthTimer,
            configProvider = { activeConfigJson().orEmpty() },
            isSessionActive = { userEnabled && !stopping.get() },
            onCoreShutdown = { mainHandler.post { onCoreStopped() } },
            onParkedChanged = {
                mainHandler.post {
                    // The callback carries no value, so the parked state is read when the post
                    // runs, after any later change.
                    if (coreRecovery.parked) {
                        notifier.showConnecting()
                    }
                    publishUiState()
                }
            },
            onRestartSucceeded = { gen ->
                if (tunnel.isOpen && XrayCore.isRunning) {
                    tunnelUp = true
                    reconnectWhenOnline = true
                    resetProbeOkStep()
                    armFirstProbe()
                    scheduleFirstProbe(gen)
                    publishUiState()
                } else {
                    VpnSessionLog.log("Core restart reported OK but TUN/core not live")
                    tunnelUp = false
                    coreRecovery.clearParked()
                    releaseTunnel()
                    scheduleReconnect(3_000L)
                    publishUiState()
                }
            },
            onRestartExhausted = {
                tunnelUp = false
                coreRecovery.clearParked()
                releaseTunnel()
                scheduleReconnect(3_000L)
                publishUiState()
            },
            onOffline = { onInternetLost() },
        )
    }

    /**
     * Can be called again while a session runs. In that case it only updates configs and nudges
     * recovery or connection. Channel and flags are reset only on a fresh start.
     */
    fun start(
        primaryConfig: String,
        secondaryConfig: String,
        tunnelConfig: String,
        allowedAppKeywords: String,
        initialChannel: VpnChannel = VpnChannel.PRIMARY,
    ) {
        notifier.showConnecting()
        userEnabled = true
        reconnectWhenOnline = true
        primaryJson = primaryConfig
        secondaryJson = secondaryConfig
        tunnelJson = tunnelConfig
        this.allowedAppKeywords = allowedAppKeywords
        // Registers the network listener only once per session, because ensureNetworkListener
        // returns early when one already exists.
        ensureNetworkListener()
        VpnConfigAutoUpdate.start(service)

        // Any of these conditions means a session is already in progress. While parked, the
        // upstream path resumes it. Otherwise requestConnect either no-ops or schedules a retry.
        if (coreParked || connecting || switching || tunnelUp || tunnel.isOpen) {
            VpnSessionLog.log("Connect requested while session active")
            if (coreParked) {
                onUpstreamReady("start-while-parked")
                return
            }
            requestConnect()
            return
        }

        // A fresh start picks the initial channel, clears probe, landing, park and backoff state,
        // and publishes the channel before the first attempt.
        activeChannel = initialChannel
        resetSessionFlags()
        VpnConnectionState.publishChannel(activeChannel)
        VpnSessionLog.log("Connect requested → ${activeChannel.name}")
        requestConnect()
    }

    /**
     * userEnabled is cleared first and every timer, thread and switch is cancelled before
     * teardown. Posted callbacks that arrive later therefore return early instead of reconnecting.
     */
    fun stop(stopService: Boolean) {
        VpnConfigAutoUpdate.stop(service)
        userEnabled = false
        reconnectWhenOnline = false
        cancelHealth()
        cancelScheduledReconnect()
        cancelConnectAttempts()
        cancelSwitch()
        VpnSessionLog.log("Disconnect")
        stopSession(stopService)
    }

    /**
     * Same teardown as stop, without the log line, and it never calls onStopService.
     */
    fun destroy() {
        VpnConfigAutoUpdate.stop(service)
        userEnabled = false
        reconnectWhenOnline = false
        cancelHealth()
        cancelScheduledReconnect()
        cancelConnectAttempts()
        cancelSwitch()
        stopSession(stopService = false)
    }

    /**
     * Main connect gate. It handles a park first, then busy states, then the throttle, then
     * missing internet, and only then starts a worker thread. With a park and an open TUN it
     * recovers in place. With a park but no TUN it drops the park and does a full connect.
     */
    private fun requestConnect() {
        if (!userEnabled) return
        if (coreParked) {
            if (tunnel.isOpen) {
                onUpstreamReady("connect-while-parked")
                return
            }
            coreRecovery.clearParked()
            coreRecovery.invalidate()
            tunnelUp = false
        }
        // While connecting or switching, a retry is queued after the busy wait. When tunnelUp is
        // already true the request is ignored.
        if (tunnelUp || connecting || switching) {
            if (!tunnelUp) {
                scheduleReconnect(VpnTiming.RECONNECT_WAIT_BUSY_MS)
            }
            return
        }
        // Reloads configs so the attempt uses the latest stored values.
        refreshConfigsFromStore()
        val now = System.currentTimeMillis()
        // Example: the last attempt was at 10_000 and now is 12_000, so elapsed is 2_000 and the
        // retry is scheduled MIN_CONNECT_INTERVAL_MS − 2_000 ms later.
        val elapsed = now - lastConnectAttemptMs
        // Keep at least 5 s between connect attempts.
        if (elapsed < VpnTiming.MIN_CONNECT_INTERVAL_MS) {
            scheduleReconnect(VpnTiming.MIN_CONNECT_INTERVAL_MS - elapsed)
            return
        }
        // No timer is armed here. The reconnect waits for the listener's onOnline, which goes
        // through onInternetRestored.
        if (!NetworkChecker.hasInternet(service)) {
            reconnectWhenOnline = true
            connecting = false
            tunnelUp = false
            stopTunnel()
            notifier.showWaitingForNetwork()
            publishUiState()
            VpnSessionLog.log("No internet — waiting for network")
            return
        }
        // The timestamp is recorded only when an attempt really starts, so throttled or offline
        // calls do not push the next attempt back.
        lastConnectAttemptMs = now
        cancelScheduledReconnect()
        // The thread captures this value. isCurrentAttempt lets VpnConnector give up once stop,
        // cancel or a newer attempt bumps connectGeneration.
        val generation = connectGeneration.incrementAndGet()
        connecting = true
        publishUiState()
        notifier.showConnecting()
        val channel = activeChannel
        VpnSessionLog.log("Connecting via ${channel.name}")
        val thread = Thread({
            val result = VpnConnector.connect(
                service = service,
                configJson = activeConfigJson().orEmpty(),
                tunnelJson = tunnelJson.orEmpty(),
                allowedAppKeywords = allowedAppKeywords,
                tunnel = tunnel,
                onCoreShutdown = { mainHandler.post { onCoreStopped() } },
                isCurrentAttempt = {
                    generation == connectGeneration.get() && userEnabled && !stopping.get()
                },
            )
            // The result is posted back to mainHandler, so onConnectFinished changes session state
            // on the handler thread and not on the worker.
            mainHandler.post { onConnectFinished(generation, result) }
        }, "knopka-vpn-connect")
        thread.start()
        connectThread = thread
    }

    /**
     * Applies a connect result. Stale results only clean up. Success is checked against the live
     * TUN and core. NetworkError waits for the network. Failed either abandons the session, waits,
     * flips channel or backs off.
     */
    private fun onConnectFinished(generation: Int, result: ConnectResult) {
        if (generation != connectGeneration.get()) {
            // A stale attempt may have left the core or TUN running. If nothing else currently
            // owns them, they are torn down and a reconnect is queued when online.
            if (!connecting && !switching && !coreParked && !tunnelUp && userEnabled && !stopping.get()) {
                XrayCore.stopSilently()
                tunnel.close()
                if (reconnectWhenOnline && NetworkChecker.hasInternet(service)) {
                    scheduleReconnect(3_000L)
                }
            }
            return
        }
        // The user stopped, or teardown is running: anything this attempt opened is released and
        // no retry is made.
        if (!userEnabled || stopping.get()) {
            connectThread = null
            connecting = false
            releaseTunnel()
            return
        }
        connectThread = null
        connecting = false
        if (result is ConnectResult.Success) {
            // Success is not trusted alone: the TUN must be open and the core running, or the
            // session tears down and reconnects in 3 s.
            if (!tunnel.isOpen || !XrayCore.isRunning) {
                VpnSessionLog.log("Connect finished but TUN/core not live — reconnect")
                tunnelUp = false
                releaseTunnel()
                reconnectWhenOnline = true
                publishUiState()
                scheduleReconnect(3_000L)
                return
            }
            // A verified connect clears any leftover park, backoff and probe counters, and arms
            // the first-probe threshold of one failure.
            fullReconnectAfterPark = false
            parkedAtElapsedMs = 0L
            coreRecovery.clearParked()
            resetConnectRetryBackoff()
            resetProbeOkStep()
            armFirstProbe()
            tunnelUp = true
            // The SECONDARY landing time starts the clock for shouldPreferPrimary. Landing on
            // PRIMARY clears it.
            if (activeChannel == VpnChannel.SECONDARY) {
                markSecondaryLanded()
            } else {
                secondaryLandedAtMs = 0L
            }
            VpnSessionLog.log("Connected (${activeChannel.name})")
            VpnHaptics.pulseConnected(service)
            publishUiState()
            // Replays an upstream event deferred during the connect before the first probe is
            // scheduled.
            afterTunnelWork { scheduleFirstProbe() }
            return
        }
        // No reconnect timer is armed, so the next attempt comes from the network listener.
        // Backoff is reset, so that attempt starts from the first retry delay.
        if (result is ConnectResult.NetworkError) {
            tunnelUp = false
            stopTunnel()
            reconnectWhenOnline = true
            resetProbeOkStep()
            resetProbeFailCount()
            awaitingFirstProbe = false
            resetConnectRetryBackoff()
            notifier.showWaitingForNetwork()
            publishUiState()
            VpnSessionLog.log("Connect network error — waiting for network")
            return
        }
        val failed = result as ConnectResult.Failed
        tunnelUp = false
        stopTunnel()
        resetProbeOkStep()
        resetProbeFailCount()
        awaitingFirstProbe = false
        VpnSessionLog.log("Connect failed: ${failed.message}")
        // These failures cannot be fixed by retrying, so the session ends and the service stops.
        if (isPermanentConnectFailure(failed.message)) {
            abandonConnect(failed.message)
            return
        }
        if (!NetworkChecker.hasInternet(service)) {
            reconnectWhenOnline = true
            resetConnectRetryBackoff()
            notifier.showWaitingForNetwork()
            publishUiState()
            VpnSessionLog.log("Connect failed without upstream — waiting for network")
            return
        }
        notifier.showConnecting()
        publishUiState()
        // After a real failure while online, the other channel is tried first: 3 s later with
        // fresh backoff. With no other channel, it backs off on the same channel.
        if (flipToOtherChannel()) {
            resetConnectRetryBackoff()
            scheduleReconnect(3_000L)
        } else {
            scheduleConnectRetry()
        }
    }

    /**
     * Case-insensitive substring match, so "VPN Permission denied" counts as permanent.
     */
    private fun isPermanentConnectFailure(message: String): Boolean {
        val lower = message.lowercase()
        return lower.contains("permission") || lower.contains("no matching apps")
    }

    /**
     * Clears userEnabled and reconnectWhenOnline before teardown, so nothing reschedules, and then
     * stops the service.
     */
    private fun abandonConnect(reason: String) {
        VpnSessionLog.log("Connect abandoned: $reason")
        userEnabled = false
        reconnectWhenOnline = false
        resetConnectRetryBackoff()
        resetSessionFlags()
        stopSession(stopService = true)
    }

    private fun resetConnectRetryBackoff() {
        connectRetryStep = 0
    }

    /**
     * The step advances until it reaches the last index. With three delays, retries use indexes 0,
     * 1 and 2, and every retry after that reuses index 2.
     */
    private fun scheduleConnectRetry() {
        reconnectWhenOnline = true
        val delays = VpnTiming.CONNECT_RETRY_DELAYS_MS
        val delay = delays[connectRetryStep.coerceIn(0, delays.lastIndex)]
        if (connectRetryStep < delays.lastIndex) {
            connectRetryStep++
        }
        VpnSessionLog.log("Connect retry on ${activeChannel.name} in ${delay / 1000}s")
        scheduleReconnect(delay)
    }

    /**
     * Returns null when the other channel's config is null or blank, so flipping never targets an
     * empty config.
     */
    private fun otherChannel(): VpnChannel? =
        when (activeChannel) {
            VpnChannel.PRIMARY -> if (!secondaryJson.isNullOrBlank()) VpnChannel.SECONDARY else null
            VpnChannel.SECONDARY -> if (!primaryJson.isNullOrBlank()) VpnChannel.PRIMARY else null
        }

    /**
     * Reloads configs before choosing, then only changes and publishes activeChannel. The caller
     * must connect or switch.
     */
    private fun flipToOtherChannel(): Boolean {
        refreshConfigsFromStore()
        val other = otherChannel() ?: return false
        VpnSessionLog.log("Channel → ${other.name}")
        activeChannel = other
        VpnConnectionState.publishChannel(activeChannel)
        return true
    }

    private fun configFor(channel: VpnChannel): String? =
        when (channel) {
            VpnChannel.PRIMARY -> primaryJson
            VpnChannel.SECONDARY -> secondaryJson
        }

    private fun activeConfigJson(): String? = configFor(activeChannel)

    /**
     * Health probing runs only when both channels are configured, because probing exists to pick
     * between them.
     */
    private fun canSwitchChannel(): Boolean {
        val primary = primaryJson
        val secondary = secondaryJson
        return !primary.isNullOrBlank() && !secondary.isNullOrBlank()
    }

    /**
     * Returns true only when the active config is present and both channels are configured. If the
     * active config vanished while the tunnel is up, it flips and starts a switch, and returns
     * false because the switch takes over. Every other false case stops health probing.
     */
    private fun adoptStoreConfigs(): Boolean {
        refreshConfigsFromStore()
        if (activeConfigJson().isNullOrBlank()) {
            if (userEnabled && tunnelUp && flipToOtherChannel()) {
                switchToChannel(activeChannel)
                return false
            }
            cancelHealth()
            return false
        }
        if (!canSwitchChannel()) {
            cancelHealth()
            return false
        }
        return true
    }

    /**
     * Leaves activeChannel, connecting, switching and tunnelUp alone. Callers set those
     * separately.
     */
    private fun resetSessionFlags() {
        probeOkStep = 0
        probeFailCount = 0
        awaitingFirstProbe = false
        secondaryLandedAtMs = 0L
        upstreamDirty = false
        fullReconnectAfterPark = false
        parkedAtElapsedMs = 0L
        resetConnectRetryBackoff()
    }

    private fun resetProbeOkStep() {
        probeOkStep = 0
    }

    private fun resetProbeFailCount() {
        probeFailCount = 0
    }

    /**
     * Called after each verified landing, so the next probe failure alone triggers a switch.
     */
    private fun armFirstProbe() {
        awaitingFirstProbe = true
        resetProbeFailCount()
    }

    private fun markSecondaryLanded() {
        secondaryLandedAtMs = System.currentTimeMillis()
    }

    /**
     * Example: landed at T with the setting at 30 min. It first returns true at T + 1_800_000 ms.
     * A zero landing time or setting keeps it false.
     */
    private fun shouldPreferPrimary(): Boolean {
        if (activeChannel != VpnChannel.SECONDARY) return false
        if (primaryJson.isNullOrBlank()) return false
        if (secondaryLandedAtMs <= 0L) return false
        if (preferPrimaryAfterSecondaryMs <= 0L) return false
        return System.currentTimeMillis() - secondaryLandedAtMs >= preferPrimaryAfterSecondaryMs
    }

    /**
     * During a switch, connect or park, the core is stopped or restarted on purpose (the switch
     * thread calls XrayCore.stop), so the shutdown callback is ignored.
     */
    private fun onCoreStopped() {
        if (switching || connecting || coreParked) return
        // Once stopping or disabled, the core stop finishes the session. A nested call returns at
        // the compareAndSet in stopSession.
        if (stopping.get() || !userEnabled) {
            stopSession(stopService = true)
            return
        }
        VpnSessionLog.log("Xray core stopped")
        cancelHealth()
        tunnelUp = false
        releaseTunnel()
        reconnectWhenOnline = true
        publishUiState()
        scheduleReconnect(VpnTiming.RECONNECT_AFTER_CORE_STOP_MS)
    }

    /**
     * Cancels all in-flight connect, switch, probe and reconnect work. With an open TUN it parks
     * the core. Without one it only shows the waiting-for-network state.
     */
    private fun onInternetLost() {
        if (!userEnabled) return
        upstreamDirty = false
        reconnectWhenOnline = true
        cancelScheduledReconnect()
        cancelHealth()
        cancelConnectAttempts()
        cancelSwitch()
        resetProbeFailCount()
        awaitingFirstProbe = false
        if (tunnel.isOpen) {
            // Keep the TUN open and park the core until the upstream comes back.
            VpnSessionLog.log("Internet lost — parking core")
            // tunnelUp stays true while parked, so holdProbe keeps polling. publishUiState reports
            // the parked state as connecting.
            tunnelUp = true
            fullReconnectAfterPark = true
            parkedAtElapsedMs = SystemClock.elapsedRealtime()
            coreRecovery.park()
            // The offline event can arrive after connectivity has already returned. That case
            // resumes at once instead of polling.
            if (NetworkChecker.hasInternet(service)) {
                onUpstreamReady("park-still-online")
            } else {
                holdProbe()
            }
            return
        }
        // With no TUN there is nothing to park, so any park is dropped and the next connect starts
        // from scratch.
        fullReconnectAfterPark = false
        parkedAtElapsedMs = 0L
        coreRecovery.clearParked()
        coreRecovery.invalidate()
        tunnelUp = false
        notifier.showWaitingForNetwork()
        publishUiState()
    }

    /**
     * Acts only if a disconnect earlier asked to reconnect when the network returns.
     */
    private fun onInternetRestored() {
        if (!userEnabled || !reconnectWhenOnline) return
        onUpstreamReady("online")
    }

    private fun onUnderlyingNetworkChanged() {
        if (!userEnabled) return
        onUpstreamReady("network-change")
    }

    /**
     * Common entry for online, network-change, hold and deferred events. It re-checks internet,
     * defers during connect or switch, recovers an open TUN, or queues a full reconnect.
     */
    private fun onUpstreamReady(reason: String) {
        if (!NetworkChecker.hasInternet(service)) {
            onInternetLost()
            return
        }
        resetConnectRetryBackoff()
        // The event is recorded rather than acted on. afterTunnelWork replays it after the connect
        // or switch finishes.
        if (connecting || switching) {
            upstreamDirty = true
            VpnSessionLog.log("Upstream ready — deferred ($reason)")
            return
        }
        if (tunnel.isOpen) {
            recoverOpenTunnel(reason)
            return
        }
        // With no TUN, any park is dropped and the reconnect timer does the work.
        coreRecovery.clearParked()
        coreRecovery.invalidate()
        tunnelUp = false
        if (!reconnectWhenOnline) return
        VpnSessionLog.log("Upstream ready — reconnect ($reason)")
        scheduleReconnect(VpnTiming.RECONNECT_AFTER_NETWORK_MS)
    }

    /**
     * Chooses a soft core restart or a full TUN reopen, based on whether the pinned network still
     * matches and how long the park lasted.
     */
    private fun recoverOpenTunnel(reason: String) {
        if (!userEnabled || !tunnel.isOpen) return
        if (!NetworkChecker.hasInternet(service)) {
            onInternetLost()
            return
        }
        val underlying = NetworkChecker.getUnderlyingNetwork(service)
        val pinned = tunnel.pinnedNetwork()
        // A TUN with no pinned network never counts as the same network, so it always gets
        // reopened.
        val sameNetwork = pinned != null && underlying == pinned
        // Examples: no park gives 0. A park 4_000 ms ago gives 4_000. A park flag with no
        // timestamp gives Long.MAX_VALUE, which never counts as brief.
        val parkDurationMs = when {
            !fullReconnectAfterPark -> 0L
            parkedAtElapsedMs > 0L ->
                SystemClock.elapsedRealtime() - parkedAtElapsedMs
            else -> Long.MAX_VALUE
        }

        // Same network and no long park: restart the core in place instead of reopening the TUN.
        if (sameNetwork && (!fullReconnectAfterPark || parkDurationMs < VpnTiming.BRIEF_OFFLINE_SOFT_RECOVER_MS)) {
            val soft = fullReconnectAfterPark
            val softReason = if (soft) "brief-offline" else reason
            if (soft) {
                VpnSessionLog.log("Upstream ready — soft recover after ${parkDurationMs}ms park ($reason)")
            }
            fullReconnectAfterPark = false
            parkedAtElapsedMs = 0L
            rebindAndRestartCore(softReason)
            return
        }

        VpnSessionLog.log("Upstream ready — reopen TUN ($reason)")
        reopenTun()
    }

    /**
     * Full recovery: closes the TUN and core and lets requestConnect build both again after the
     * network delay.
     */
    private fun reopenTun() {
        upstreamDirty = false
        fullReconnectAfterPark = false
        parkedAtElapsedMs = 0L
        tunnelUp = false
        cancelHealth()
        releaseTunnel()
        publishUiState()
        if (!reconnectWhenOnline) return
        scheduleReconnect(VpnTiming.RECONNECT_AFTER_NETWORK_MS)
    }

    /**
     * Keeps the TUN open and asks coreRecovery to restart the core. The outcome comes back through
     * onRestartSucceeded or onRestartExhausted.
     */
    private fun rebindAndRestartCore(reason: String) {
        upstreamDirty = false
        if (!userEnabled || !tunnel.isOpen) return
        if (!NetworkChecker.hasInternet(service)) {
            onInternetLost()
            return
        }
        VpnSessionLog.log("Rebind + restart core ($reason)")
        cancelHealth()
        resetProbeOkStep()
        resetProbeFailCount()
        awaitingFirstProbe = false
        refreshConfigsFromStore()
        coreRecovery.restart(reason, allowRetry = true)
    }

    /**
     * Runs after a connect or switch lands. A pending park or a deferred upstream event takes
     * priority over the normal first probe.
     */
    private fun afterTunnelWork(onReady: () -> Unit) {
        if (fullReconnectAfterPark) {
            onUpstreamReady("deferred-after-park")
            return
        }
        if (upstreamDirty) {
            recoverOpenTunnel("deferred")
            return
        }
        onReady()
    }

    /**
     * A probe is worth running only while enabled, up, not parked and online.
     */
    private fun healthActive(): Boolean =
        userEnabled && tunnelUp && !coreParked && NetworkChecker.hasInternet(service)

    private fun scheduleFirstProbe(ifGeneration: Int? = null) {
        scheduleProbe(VpnTiming.PROBE_AFTER_CONNECT_MS, ifGeneration)
    }

    /**
     * Checks are made in order: enabled and up, parked, configs usable, online, idle. The timer
     * callback checks again, because state can change during the delay. ifGeneration ties the
     * probe to a specific core restart.
     */
    private fun scheduleProbe(delayMs: Long, ifGeneration: Int? = null) {
        if (!userEnabled || !tunnelUp) {
            cancelHealth()
            return
        }
        if (coreParked) {
            holdProbe()
            return
        }
        if (!adoptStoreConfigs()) return
        if (!NetworkChecker.hasInternet(service)) {
            holdProbe()
            return
        }
        if (connecting || switching) {
            retryProbeSoon()
            return
        }
        // Bumps healthGeneration before capturing it, so only this newly scheduled callback stays
        // valid.
        cancelHealthTimersOnly()
        val generation = healthGeneration.get()
        val channel = activeChannel
        healthTimer.schedule(delayMs) {
            mainHandler.post {
                if (generation != healthGeneration.get()) return@post
                if (ifGeneration != null && !coreRecovery.stillCurrent(ifGeneration)) return@post
                if (!healthActive()) {
                    if (userEnabled && tunnelUp) holdProbe()
                    return@post
                }
                if (connecting || switching) {
                    retryProbeSoon()
                    return@post
                }
                // The channel changed during the wait, so probing restarts at the first-probe
                // delay for the new channel.
                if (activeChannel != channel) {
                    scheduleFirstProbe()
                    return@post
                }
                if (!adoptStoreConfigs()) return@post
                runProbe(generation)
            }
        }
    }

    /**
     * Polls every 5 s while parked or offline. Once internet is back, a parked session resumes
     * through onUpstreamReady and an unparked one returns to normal probing.
     */
    private fun holdProbe() {
        if (!userEnabled || (!tunnelUp && !coreParked)) {
            cancelHealth()
            return
        }
        cancelHealthTimersOnly()
        val generation = healthGeneration.get()
        healthTimer.schedule(5_000L) {
            mainHandler.post {
                if (generation != healthGeneration.get() || !userEnabled || (!tunnelUp && !coreParked)) {
                    return@post
                }
                if (coreParked) {
                    if (NetworkChecker.hasInternet(service)) {
                        VpnSessionLog.log("Upstream back while parked — resume")
                        onUpstreamReady("probe-hold")
                    } else {
                        holdProbe()
                    }
                    return@post
                }
                scheduleFirstProbe()
            }
        }
    }

    /**
     * Short 1 s retry used while a connect or switch is running. It cancels the timer without
     * bumping the generation, so callbacks already captured stay valid.
     */
    private fun retryProbeSoon() {
        if (!userEnabled || !tunnelUp) return
        healthTimer.cancel()
        val generation = healthGeneration.get()
        healthTimer.schedule(1_000) {
            mainHandler.post {
                if (generation != healthGeneration.get()) return@post
                scheduleFirstProbe()
            }
        }
    }

    /**
     * Any earlier probe thread is interrupted first. An exception in the measurement is mapped to
     * -1, which ChannelProbe.ok judges.
     */
    private fun runProbe(generation: Int) {
        if (!tunnelUp || !userEnabled) {
            retryProbeSoon()
            return
        }
        val channel = activeChannel
        VpnSessionLog.log("Probe ${channel.name}…")
        interruptProbeThread()
        val thread = Thread({
            val ms = runCatching { ChannelProbe.measureActive() }.getOrDefault(-1L)
            mainHandler.post { onProbeFinished(generation, channel, ms) }
        }, "knopka-health-probe")
        thread.start()
        probeThread = thread
    }

    /**
     * Stale or disabled results are dropped, with a fresh first probe only when the session is
     * still up and switchable.
     */
    private fun onProbeFinished(generation: Int, channel: VpnChannel, ms: Long) {
        probeThread = null
        if (generation != healthGeneration.get() || !userEnabled || !tunnelUp) {
            if (userEnabled && tunnelUp && canSwitchChannel()) scheduleFirstProbe()
            return
        }
        if (!canSwitchChannel()) {
            cancelHealth()
            return
        }
        if (activeChannel != channel) {
            scheduleFirstProbe()
            return
        }
        if (ChannelProbe.ok(ms)) {
            awaitingFirstProbe = false
            resetProbeFailCount()
            // Even when healthy, a long enough stay on SECONDARY triggers an attempt to return to
            // PRIMARY.
            if (shouldPreferPrimary()) {
                val onSecMin = (System.currentTimeMillis() - secondaryLandedAtMs) / 60_000L
                VpnSessionLog.log(
                    "Probe OK SECONDARY (${ms}ms) → try PRIMARY after ${onSecMin}min",
                )
                resetProbeOkStep()
                if (!flipToOtherChannel()) {
                    scheduleProbe(VpnTiming.probeOkDelayMs(probeOkStep))
                } else {
                    switchToChannel(activeChannel)
                }
                return
            }
            // The delay comes from the current step and the step then advances, stopping at the
            // last index of PROBE_OK_DELAYS_MS. After that, healthy probes keep the longest
            // interval.
            val delay = VpnTiming.probeOkDelayMs(probeOkStep)
            if (probeOkStep < VpnTiming.PROBE_OK_DELAYS_MS.lastIndex) {
                probeOkStep++
            }
            VpnSessionLog.log("Probe OK ${channel.name} (${ms}ms) → next in ${delay / 1000}s")
            scheduleProbe(delay)
            return
        }
        VpnSessionLog.log("Probe FAIL ${channel.name}")
        resetProbeOkStep()
        // A failure with no upstream says nothing about the channel, so the session stays on it
        // and the counters are left alone.
        if (!NetworkChecker.hasInternet(service)) {
            VpnSessionLog.log("Probe FAIL — no upstream, not switching")
            scheduleFirstProbe()
            return
        }
        // The first probe after landing switches on a single failure; later probes need two.
        val maxFails = if (awaitingFirstProbe) 1 else VpnTiming.PROBE_FAILS_BEFORE_SWITCH
        // Cleared at once, so only the probe right after landing uses the threshold of one.
        awaitingFirstProbe = false
        probeFailCount++
        if (probeFailCount < maxFails) {
            VpnSessionLog.log("Probe FAIL ${channel.name} ($probeFailCount/$maxFails) — retry same channel")
            scheduleFirstProbe()
            return
        }
        resetProbeFailCount()
        if (!flipToOtherChannel()) {
            // With no other channel, the first-probe threshold is re-armed, so each later probe
            // still switches on a single failure.
            if (maxFails == 1) awaitingFirstProbe = true
            VpnSessionLog.log("Probe FAIL — no other channel, retry in 5s")
            scheduleFirstProbe()
            return
        }
        if (maxFails == 1) {
            VpnSessionLog.log("Probe FAIL ${channel.name} (first) — switch")
        }
        switchToChannel(activeChannel)
    }

    /**
     * Moves the running tunnel to target on a worker thread. The core stops, the TUN reopens with
     * the target's parameters and the core starts again before a deadline.
     */
    private fun switchToChannel(target: VpnChannel) {
        val from = when (target) {
            VpnChannel.PRIMARY -> VpnChannel.SECONDARY
            VpnChannel.SECONDARY -> VpnChannel.PRIMARY
        }
        // While parked, only the channel changes. The upstream recovery path brings the tunnel up
        // on it.
        if (coreParked) {
            activeChannel = target
            VpnConnectionState.publishChannel(activeChannel)
            VpnSessionLog.log("Switch deferred — core parked, recover on ${target.name}")
            onUpstreamReady("switch-while-parked")
            return
        }
        // There is no live tunnel to move, so a full reconnect on target is queued instead.
        if (!tunnelUp || !tunnel.isOpen) {
            activeChannel = target
            VpnConnectionState.publishChannel(activeChannel)
            reconnectWhenOnline = true
            scheduleReconnect(3_000L)
            return
        }
        refreshConfigsFromStore()
        val targetConfig = configFor(target)
        if (targetConfig.isNullOrBlank()) {
            VpnSessionLog.log("Switch aborted — missing ${target.name} config")
            scheduleFirstProbe()
            return
        }
        // Health and any earlier switch are cancelled before the new generation is taken, so the
        // old thread sees itself as superseded.
        cancelHealth()
        cancelSwitch()
        val generation = switchGeneration.incrementAndGet()
        activeChannel = target
        switching = true
        publishUiState()
        VpnSessionLog.log("Switch ${from.name} → ${target.name}")
        val thread = Thread({
            val deadlineMs = SystemClock.elapsedRealtime() + VpnTiming.SWITCH_TIMEOUT_MS
            try {
                fun isCancelled(): Boolean = generation != switchGeneration.get() || !userEnabled
                // Only the current generation tears down the core and TUN. A superseded thread
                // leaves them to the newer switch, and its finish callback is dropped by the
                // generation check.
                fun abortIfCancelled(): Boolean {
                    if (!isCancelled()) return false
                    if (generation == switchGeneration.get()) {
                        XrayCore.stopSilently()
                        tunnel.close()
                    }
                    mainHandler.post { onSwitchFinished(generation, from, target, false) }
                    return true
                }

                // timedOut is computed as !isCancelled(), so a cancelled switch is never logged as
                // a timeout.
                fun shouldAbort() = VpnTimeouts.shouldAbort(deadlineMs) { !isCancelled() }
                fun finishSwitch(success: Boolean, timedOut: Boolean = false) {
                    if (timedOut) {
                        VpnSessionLog.log("Switch timed out (30000ms)")
                    }
                    mainHandler.post { onSwitchFinished(generation, from, target, success) }
                }

                if (abortIfCancelled()) return@Thread
                if (shouldAbort()) {
                    finishSwitch(success = false, timedOut = !isCancelled())
                    return@Thread
                }
                if (abortIfCancelled()) return@Thread
                // The old core is stopped before the TUN is reopened with the target's parameters.
                XrayCore.stop()
                if (abortIfCancelled()) return@Thread
                val tunParams = VpnTunParams.resolve(
                    xrayJson = targetConfig,
                    tunnelJson = tunnelJson.orEmpty(),
                    appPackage = service.packageName,
                    allowedAppKeywords = allowedAppKeywords,
                )
                if (abortIfCancelled()) return@Thread
                if (shouldAbort()) {
                    finishSwitch(success = false, timedOut = !isCancelled())
                    return@Thread
                }
                if (abortIfCancelled()) return@Thread
                val openOk = tunnel.open(
                    tunParams,
                    proceed = { !isCancelled() },
                )
                if (!openOk) {
                    if (abortIfCancelled()) return@Thread
                    finishSwitch(success = false)
                    return@Thread
                }
                if (abortIfCancelled()) return@Thread
                if (shouldAbort()) {
                    finishSwitch(success = false, timedOut = !isCancelled())
                    return@Thread
                }
                if (abortIfCancelled()) return@Thread
                // The underlying network must refresh and internet must be present. Otherwise the
                // switch fails and onSwitchFinished reconnects.
                if (!tunnel.refreshUnderlyingNetwork()) {
                    finishSwitch(success = false)
                    return@Thread
                }
                if (!NetworkChecker.hasInternet(service)) {
                    finishSwitch(success = false)
                    return@Thread
                }
                if (abortIfCancelled()) return@Thread
                val started = VpnTimeouts.startXrayBeforeDeadline(
                    deadlineElapsedMs = deadlineMs,
                    threadName = "knopka-switch-xray-start",
                    shouldContinue = { !isCancelled() },
                    configJson = targetConfig,
                    tunFd = tunnel.fd(),
                    onCoreShutdown = { mainHandler.post { onCoreStopped() } },
                    onStatus = { line -> if (line.isNotBlank()) VpnSessionLog.log("xray: $line") },
                )
                if (abortIfCancelled()) return@Thread
                // A core that did not start in time is stopped, so that nothing half-started keeps
                // running.
                if (!started) {
                    XrayCore.stop()
                    finishSwitch(
                        success = false,
                        timedOut = VpnTimeouts.shouldAbort(deadlineMs) { !isCancelled() },
                    )
                    return@Thread
                }
                finishSwitch(success = true)
            } catch (e: Exception) {
                if (generation == switchGeneration.get()) {
                    XrayCore.stopSilently()
                    tunnel.close()
                }
                if (e !is InterruptedException) {
                    VpnSessionLog.log("Switch failed — ${e.message ?: "error"}")
                }
                mainHandler.post { onSwitchFinished(generation, from, target, false) }
            }
        }, "knopka-channel-switch")
        thread.start()
        switchThread = thread
    }

    /**
     * Applies a switch result on the handler thread. Results from a superseded switch are ignored.
     */
    private fun onSwitchFinished(
        generation: Int,
        from: VpnChannel,
        target: VpnChannel,
        success: Boolean,
    ) {
        if (generation != switchGeneration.get()) return
        switchThread = null
        if (!userEnabled || stopping.get()) {
            switching = false
            return
        }
        switching = false
        resetProbeOkStep()
        // The failed target stays the active channel, and a full reconnect retries it.
        if (!success) {
            awaitingFirstProbe = false
            resetProbeFailCount()
            VpnSessionLog.log("Switch failed (${from.name} → ${target.name}) → reconnect")
            activeChannel = target
            VpnConnectionState.publishChannel(activeChannel)
            tunnelUp = false
            releaseTunnel()
            reconnectWhenOnline = true
            scheduleReconnect(3_000L)
            publishUiState()
            return
        }
        // Success is checked against the live TUN and core, as after a connect.
        if (tunnel.isOpen && XrayCore.isRunning) {
            activeChannel = target
            VpnConnectionState.publishChannel(activeChannel)
            tunnelUp = true
            armFirstProbe()
            if (activeChannel == VpnChannel.SECONDARY) {
                markSecondaryLanded()
            } else {
                secondaryLandedAtMs = 0L
            }
            VpnSessionLog.log("Switch complete → ${activeChannel.name}")
            publishUiState()
            afterTunnelWork { scheduleFirstProbe() }
            return
        }
        VpnSessionLog.log("Switch finished but TUN/core not live — reconnect")
        tunnelUp = false
        releaseTunnel()
        reconnectWhenOnline = true
        scheduleReconnect(3_000L)
        publishUiState()
    }

    /**
     * Cancels any pending reconnect first, so at most one requestConnect is queued through this
     * timer.
     */
    private fun scheduleReconnect(delayMs: Long) {
        if (!userEnabled || !reconnectWhenOnline) return
        cancelScheduledReconnect()
        reconnectTimer.schedule(delayMs) { mainHandler.post { requestConnect() } }
    }

    private fun cancelScheduledReconnect() {
        reconnectTimer.cancel()
    }

    /**
     * The generation bump drops callbacks already posted to mainHandler that timer.cancel alone
     * could not stop.
     */
    private fun cancelHealthTimersOnly() {
        healthGeneration.incrementAndGet()
        healthTimer.cancel()
        interruptProbeThread()
    }

    /**
     * Also resets the OK-probe backoff, so the next healthy probe starts from the first delay.
     */
    private fun cancelHealth() {
        cancelHealthTimersOnly()
        probeOkStep = 0
    }

    private fun interruptProbeThread() {
        probeThread?.interrupt()
        probeThread = null
    }

    /**
     * switching is cleared only if a switch was running. The channel is published again to refresh
     * observers.
     */
    private fun cancelSwitch() {
        val wasActive = switching
        switchGeneration.incrementAndGet()
        switchThread?.interrupt()
        switchThread = null
        if (wasActive) {
            switching = false
            VpnConnectionState.publishChannel(activeChannel)
        }
    }

    /**
     * Opens a new store on each call. Example: a setting of 15 min becomes 900_000 ms.
     */
    private fun refreshConfigsFromStore() {
        val snapshot = VpnSettingsStore(service.applicationContext).loadSnapshot()
        primaryJson = snapshot.primaryJson
        secondaryJson = snapshot.secondaryJson
        tunnelJson = snapshot.tunnelJson
        allowedAppKeywords = snapshot.allowedAppKeywords
        preferPrimaryAfterSecondaryMs = snapshot.preferPrimaryAfterSecondaryMin * 60_000L
    }

    private fun ensureNetworkListener() {
        if (unregisterNetworkListener != null) return
        unregisterNetworkListener = NetworkChecker.registerListener(
            context = service,
            onOnline = { onInternetRestored() },
            onOffline = { onInternetLost() },
            onNetworkChanged = { onUnderlyingNetworkChanged() },
        )
    }

    private fun stopNetworkListener() {
        unregisterNetworkListener?.invoke()
        unregisterNetworkListener = null
    }

    /**
     * The bump makes isCurrentAttempt false for the running connect, and the interrupt breaks any
     * blocking call.
     */
    private fun cancelConnectAttempts() {
        connectGeneration.incrementAndGet()
        connectThread?.interrupt()
        connectThread = null
        connecting = false
    }

    /**
     * Like releaseTunnel, but it also stops health probes and marks the tunnel down.
     */
    private fun stopTunnel() {
        cancelHealth()
        tunnelUp = false
        releaseTunnel()
    }

    /**
     * Drops park state and invalidates coreRecovery before stopping the core, so recovery work
     * does not restart it.
     */
    private fun releaseTunnel() {
        fullReconnectAfterPark = false
        parkedAtElapsedMs = 0L
        coreRecovery.clearParked()
        coreRecovery.invalidate()
        XrayCore.stopSilently()
        tunnel.close()
    }

    /**
     * compareAndSet makes nested calls return at once. The finally block resets stopping, so a
     * later start works, and calls onStopService even if teardown throws.
     */
    private fun stopSession(stopService: Boolean) {
        if (!stopping.compareAndSet(false, true)) return
        try {
            upstreamDirty = false
            fullReconnectAfterPark = false
            parkedAtElapsedMs = 0L
            probeFailCount = 0
            awaitingFirstProbe = false
            coreRecovery.invalidate()
            coreRecovery.clearParked()
            cancelHealth()
            cancelScheduledReconnect()
            cancelConnectAttempts()
            cancelSwitch()
            stopNetworkListener()
            releaseTunnel()
            tunnelUp = false
            connecting = false
            switching = false
            publishUiState()
            notifier.dismiss()
            VpnConnectionState.resetChannel()
        } finally {
            stopping.set(false)
            if (stopService) onStopService()
        }
    }

    /**
     * A parked core is reported as connecting, not up. waitingReconnect holds only when reconnect
     * is wanted and nothing is up, connecting, switching or parked.
     */
    private fun publishUiState() {
        val state = ConnectionStateMapper.map(
            userEnabled = userEnabled,
            connecting = connecting || switching || coreParked,
            tunnelUp = tunnelUp && !coreParked,
            waitingReconnect = userEnabled && reconnectWhenOnline && !tunnelUp && !connecting && !switching && !coreParked,
            hasInternet = NetworkChecker.hasInternet(service),
        )
        VpnConnectionState.publish(state)
        notifier.sync(state)
    }

    /**
     * Read live from coreRecovery, so it always reflects the recovery component's current park
     * state.
     */
    private val coreParked: Boolean
        get() = coreRecovery.parked

}
