/*
 * Runs one VPN connect attempt as a chain of steps that share a single deadline: permission,
 * connectivity, TUN parameters, opening the tunnel, binding the underlying network, starting the
 * Xray core and a final connectivity check. Between steps it checks whether the attempt is still
 * current and whether the deadline has passed. A superseded attempt returns NetworkError and
 * leaves the tunnel and core alone. A current attempt that fails goes through abort, which stops
 * the core and closes the tunnel before returning. Thrown exceptions are logged and handled the
 * same way.
 */
package com.elrevel.knopka.vpn

import android.net.VpnService
import android.os.SystemClock
import com.elrevel.knopka.data.VpnTunParams

object VpnConnector {
    fun connect(
        service: VpnService,
        configJson: String,
        tunnelJson: String,
        allowedAppKeywords: String,
        tunnel: VpnTunnel,
        onCoreShutdown: () -> Unit,
        isCurrentAttempt: () -> Boolean,
    ): ConnectResult {
        // The deadline is computed once, so every step draws on one time budget instead of getting
        // its own.
        val deadlineElapsedMs = SystemClock.elapsedRealtime() + VpnTiming.CONNECT_TIMEOUT_MS

        // prepare returns a consent Intent when the user has not yet approved the VPN. This method
        // cannot show it, so it fails.
        if (VpnService.prepare(service) != null) {
            return ConnectResult.Failed("VPN permission not granted")
        }

        if (!NetworkChecker.hasInternet(service)) {
            return ConnectResult.NetworkError
        }

        // Reported when a newer attempt has taken over. It touches nothing, because the tunnel and
        // core may now belong to that attempt.
        fun stale(): ConnectResult = ConnectResult.NetworkError

        // Checks currency before cleaning up, so a stale attempt never stops a core or closes a
        // tunnel that a newer attempt may be using.
        fun abort(result: ConnectResult): ConnectResult {
            if (!isCurrentAttempt()) return stale()
            XrayCore.stop()
            tunnel.close()
            return result
        }

        fun timedOut(): ConnectResult {
            VpnSessionLog.log("Connect timed out (5000ms)")
            return abort(ConnectResult.NetworkError)
        }

        try {
            if (VpnTimeouts.shouldAbort(deadlineElapsedMs, isCurrentAttempt)) return timedOut()

            val params =
                VpnTunParams.resolve(
                    configJson,
                    tunnelJson,
                    service.packageName,
                    allowedAppKeywords,
                )

            // Checked again after resolving, so a superseded attempt does not go on to open the
            // tunnel.
            if (!isCurrentAttempt()) return stale()

            // The proceed callback lets open check currency while it is working.
            if (!tunnel.open(params, proceed = { isCurrentAttempt() })) {
                return if (isCurrentAttempt()) {
                    ConnectResult.Failed("Failed to establish VPN interface (no matching apps for routing)")
                } else {
                    stale()
                }
            }

            if (VpnTimeouts.shouldAbort(deadlineElapsedMs, isCurrentAttempt)) return timedOut()

            // Connectivity is checked again now that the tunnel exists, and also after the core
            // starts.
            if (!NetworkChecker.hasInternet(service)) {
                return abort(ConnectResult.NetworkError)
            }

            if (!tunnel.refreshUnderlyingNetwork()) {
                return abort(ConnectResult.NetworkError)
            }

            if (VpnTimeouts.shouldAbort(deadlineElapsedMs, isCurrentAttempt)) return timedOut()

            // The start shares the same deadline and currency check, and it is given the
            // descriptor of the tunnel just opened.
            val xrayStarted =
                VpnTimeouts.startXrayBeforeDeadline(
                    deadlineElapsedMs = deadlineElapsedMs,
                    threadName = "knopka-xray-start",
                    shouldContinue = isCurrentAttempt,
                    configJson = configJson,
                    tunFd = tunnel.fd(),
                    onCoreShutdown = onCoreShutdown,
                    onStatus = { msg -> if (msg.isNotBlank()) VpnSessionLog.log("xray: $msg") },
                )
            // On failure, the core is stopped first. If the deadline has passed by then, the
            // result is reported as a timeout (NetworkError) instead of Failed.
            if (!xrayStarted) {
                if (!isCurrentAttempt()) return stale()
                XrayCore.stop()
                if (VpnTimeouts.shouldAbort(deadlineElapsedMs, isCurrentAttempt)) return timedOut()
                return abort(ConnectResult.Failed("Xray core failed to start"))
            }

            if (!isCurrentAttempt()) return stale()

            if (!NetworkChecker.hasInternet(service)) {
                return abort(ConnectResult.NetworkError)
            }

            return ConnectResult.Success
        } catch (e: Exception) {
            VpnSessionLog.log("Connect error: ${e.message ?: "unknown"}")
            return abort(ConnectResult.Failed("VPN failed: ${e.message ?: "unknown error"}"))
        }
    }
}
