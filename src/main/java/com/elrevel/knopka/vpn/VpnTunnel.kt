package com.elrevel.knopka.vpn

import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.elrevel.knopka.data.VpnTunParams

/**
 * TUN interface lifecycle + physical-network pinning. [iface] and [pinnedNetwork] are guarded
 * by one [lock].
 */
class VpnTunnel(private val service: VpnService) {

    private val lock = Any()

    private var iface: ParcelFileDescriptor? = null
    private var pinnedNetwork: Network? = null

    val isOpen: Boolean get() = synchronized(lock) { iface != null }
    fun pinnedNetwork(): Network? = synchronized(lock) { pinnedNetwork }

    /** Non-null only after a successful [open]. */
    fun fd(): Int = synchronized(lock) {
        // Throws IllegalStateException when called while closed, so callers check isOpen or rely
        // on a successful open().
        iface?.fd ?: error("TUN is not open")
    }

    /**
     * Closes any previous TUN, builds a new one from [params], and pins the physical network
     * captured just before the close (via [NetworkChecker]). [proceed] is checked before closing
     * and before publishing the new fd — so a stop racing a slow [buildInterface] always wins:
     * the just-built fd is closed and `false` is returned instead of becoming `iface`.
     */
    fun open(params: VpnTunParams, proceed: () -> Boolean = { true }): Boolean {
        // Read outside the lock and before the old TUN is torn down, so the physical network is
        // captured while the previous tunnel still exists.
        val upstream = NetworkChecker.getUnderlyingNetwork(service)
        synchronized(lock) {
            if (!proceed()) return false
            closeLocked()
        }
        // A null result means app routing matched nothing or establish() failed; open() then
        // returns false and no TUN is left open.
        val candidate = buildInterface(params, upstream) // may block; done without the lock
        return synchronized(lock) {
            if (!proceed()) {
                runCatching { candidate?.close() }
                false
            } else if (iface != null) {
                // First publisher wins: if another open() already set iface, this fd is closed and
                // this call reports false.
                runCatching { candidate?.close() } // a concurrent open() built one too
                false
            } else if (candidate == null) {
                false
            } else {
                iface = candidate
                // With a null upstream nothing is pinned and the tunnel still counts as opened; a
                // failed pin tears the new TUN back down.
                if (upstream != null && !pinToLocked(upstream)) {
                    closeLocked()
                    false
                } else {
                    true
                }
            }
        }
    }

    /** Clears underlying-network pinning and closes the TUN fd. */
    fun close() = synchronized(lock) { closeLocked() }

    /** Clears underlying-network pinning and the network binding; the TUN stays open. */
    fun unpin() = synchronized(lock) { unpinLocked() }

    /** Re-pins the active physical network. Returns false when the tunnel is not open. */
    fun refreshUnderlyingNetwork(): Boolean {
        val upstream = NetworkChecker.getUnderlyingNetwork(service) ?: return false
        return synchronized(lock) {
            // The tunnel may have closed since upstream was read; re-check under the lock.
            if (iface == null) false else pinToLocked(upstream)
        }
    }

    private fun closeLocked() {
        unpinLocked()
        pinnedNetwork = null
        runCatching { iface?.close() }
        iface = null
    }

    private fun unpinLocked() {
        // Underlying networks are only cleared on a live TUN, but the network binding is always
        // released.
        if (iface != null) {
            runCatching { service.setUnderlyingNetworks(emptyArray()) }
                .onFailure { Log.w(TAG, "setUnderlyingNetworks failed", it) }
        }
        VpnNetworkBinding.unbind(service)
    }

    private fun pinToLocked(network: Network): Boolean {
        if (iface == null) return false // тоннель уже закрыт
        val result = runCatching { service.setUnderlyingNetworks(arrayOf(network)) }
        result.onFailure { Log.w(TAG, "setUnderlyingNetworks failed", it) }
        if (result.isFailure) return false
        // pinnedNetwork changes only when binding succeeds.
        return VpnNetworkBinding.bind(service, network).also { bound ->
            if (bound) pinnedNetwork = network
        }
    }

    @Suppress("DEPRECATION")
    private fun buildInterface(params: VpnTunParams, upstream: Network?): ParcelFileDescriptor? {
        val builder = service.Builder()
            .setSession(params.sessionName)
            .setMtu(params.mtu)
            .addAddress(params.address, params.prefixLength)

        for (route in params.routes) {
            builder.addRoute(route.address, route.prefixLength)
        }
        for (dns in params.dnsServers) {
            builder.addDnsServer(dns)
        }

        if (!applyAppRouting(builder, params)) {
            return null
        }

        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(params.metered)
        }

        if (upstream != null) {
            // A failure here is logged only; establish() is still attempted.
            runCatching { builder.setUnderlyingNetworks(arrayOf(upstream)) }
                .onFailure { Log.w(TAG, "setUnderlyingNetworks failed", it) }
        }

        return runCatching { builder.establish() }
            .onFailure { Log.e(TAG, "establish() failed", it) }
            .getOrNull()
    }

    /**
     * Limits which installed apps use the VPN TUN (per-app connected mode).
     * In full-tunnel mode all apps except [VpnTunParams.excludePackages] are routed; otherwise
     * returns false when no app matches [VpnTunParams.allowedAppKeywords].
     */
    private fun applyAppRouting(builder: VpnService.Builder, params: VpnTunParams): Boolean {
        if (VpnAppRouter.isFullTunnel(params.allowedAppKeywords)) {
            VpnSessionLog.log("App routing: all apps → VPN")
            if (params.excludePackages.isNotEmpty()) {
                VpnSessionLog.log("App routing: excluded ${params.excludePackages.joinToString()}")
            }
            for (pkg in params.excludePackages) {
                // A package that cannot be excluded is skipped; the rest are still applied.
                runCatching { builder.addDisallowedApplication(pkg) }
                    .onFailure { Log.w(TAG, "addDisallowedApplication failed: $pkg", it) }
            }
            return true
        }
        val allowed = VpnAppRouter.resolveAllowedPackages(
            service,
            params.allowedAppKeywords,
            params.excludePackages,
        )
        if (allowed.isEmpty()) {
            Log.w(TAG, "No apps matched keywords: ${params.allowedAppKeywords}")
            VpnSessionLog.log("App routing: no matching apps")
            // An allow-list with no apps would route every app, so building stops here instead.
            return false
        }
        VpnSessionLog.log("App routing: ${allowed.size} apps → VPN")
        VpnSessionLog.log("App routing: ${allowed.joinToString()}")
        for (pkg in allowed) {
            runCatching { builder.addAllowedApplication(pkg) }
                .onFailure { Log.w(TAG, "addAllowedApplication failed: $pkg", it) }
        }
        return true
    }

    companion object {
        private const val TAG = "VpnTunnel"
    }
}
