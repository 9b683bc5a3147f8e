/*
 * Reports whether a physical (non-VPN) network with internet exists and notifies a caller when
 * that changes, so that restart decisions ignore the TUN default network. getUnderlyingNetwork
 * first reuses the shared preferredPhysical if it still qualifies. Otherwise it scans the active
 * network and then all networks, trying validated networks before unvalidated ones.
 * registerListener moves every system callback onto the main thread, may update preferredPhysical
 * through maybeAdopt, and restarts one debounce task; that task repeats the lookup and turns the
 * result into an online, offline or changed event. The returned function must be called to stop
 * events and clear the shared preference.
 */
package com.elrevel.knopka.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Интернет для политики авторестарта — только **физические** сети (не `TRANSPORT_VPN`).
 *
 * Не отдаёт наружу VPN-сеть из [ConnectivityManager.getActiveNetwork]: при TUN Android может указать
 * `TRANSPORT_VPN`-default, а исходящие сокеты ядра всё ещё идут через Wi‑Fi/LTE.
 *
 * Маленький debounce гасит дрожь.
 */
object NetworkChecker {
    private const val DEBOUNCE_ONLINE_MS = 1_000L
    /**
     * Offline waits longer than online. Example: a loss at 0 ms followed by an onAvailable at 300
     * ms cancels the 1200 ms task, so the next lookup runs at 1300 ms and sees the new network
     * instead of reporting offline.
     */
    private const val DEBOUNCE_OFFLINE_MS = 1_200L

    /** Под себя держим последнюю хорошую физичку — TUN/default на её фоне не ломает выбор. */
    @Volatile
    private var preferredPhysical: Network? = null

    /**
     * Uses the same lookup as getUnderlyingNetwork, so a preferred network counts even when it is
     * unvalidated.
     */
    fun hasInternet(context: Context): Boolean =
        getUnderlyingNetwork(context) != null

    /**
     * @param onNetworkChanged топология физических сетей изменилась (LTE↔Wi‑Fi),
     *   но «онлайн/оффлайн» не пересёк границу — сервис сам решает,
     *   нужен ли авторестарт.
     * @return функция остановки listener-а
     */
    fun registerListener(
        context: Context,
        onOnline: () -> Unit,
        onOffline: () -> Unit,
        onNetworkChanged: () -> Unit = {},
    ): () -> Unit {
        // Only the application context is captured by the callback and the debounce tasks, which
        // outlive this call.
        val app = context.applicationContext
        val cm = connectivityManager(app)
        val mainHandler = Handler(Looper.getMainLooper())
        // Set by the returned stop function and checked in emit, scheduleRefresh and onMain, so
        // work that is already queued does nothing after stop.
        val stopped = AtomicBoolean(false)
        // This is the baseline. When registration delivers onAvailable for networks that are
        // already connected, the debounced lookup finds the same network and fires no event.
        var lastState = hasInternet(app)
        var lastNetwork = if (lastState) getUnderlyingNetwork(app) else null
        // Overwrites whatever a previous listener left in the shared preference.
        preferredPhysical = lastNetwork
        // At most one debounce task is pending, because each new event replaces it.
        var pendingDebounce: Runnable? = null

        // Fires at most one callback per lookup. Offline to a network fires onOnline, a different
        // network while online fires onNetworkChanged, and online to null fires onOffline.
        // Example: lastNetwork is Wi-Fi and the lookup returns LTE, so only onNetworkChanged
        // fires.
        fun emit(network: Network?) {
            if (stopped.get()) return
            if (network != null) {
                preferredPhysical = network
                if (!lastState) {
                    lastState = true
                    lastNetwork = network
                    onOnline()
                } else if (network != lastNetwork) {
                    lastNetwork = network
                    onNetworkChanged()
                }
            } else {
                preferredPhysical = null
                if (lastState) {
                    lastState = false
                    lastNetwork = null
                    onOffline()
                }
            }
        }

        // A burst of callbacks yields a single lookup, run after the last event plus its delay.
        fun scheduleRefresh(isLost: Boolean) {
            if (stopped.get()) return
            pendingDebounce?.let { mainHandler.removeCallbacks(it) }
            val delayMs = if (isLost) DEBOUNCE_OFFLINE_MS else DEBOUNCE_ONLINE_MS
            // The task reads the network at run time rather than using the network from the
            // callback.
            val task = Runnable {
                pendingDebounce = null
                emit(getUnderlyingNetwork(app))
            }
            pendingDebounce = task
            mainHandler.postDelayed(task, delayMs)
        }

        /** Выполняет блок на главном потоке: сразу, если уже на нём, иначе через post. */
        fun onMain(block: () -> Unit) {
            // The stopped check runs when the block executes, so a block posted before stop is
            // dropped.
            val run = {
                if (!stopped.get()) block()
            }
            if (Looper.myLooper() == mainHandler.looper) {
                run()
            } else {
                mainHandler.post { run() }
            }
        }

        // Each callback only adjusts preferredPhysical and reschedules. The online or offline
        // decision waits for the debounced lookup.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onMain {
                    maybeAdopt(cm, network)
                    scheduleRefresh(false)
                }
            }

            override fun onLost(network: Network) {
                onMain {
                    // The preference is cleared only when the lost network is the preferred one.
                    if (preferredPhysical == network) preferredPhysical = null
                    scheduleRefresh(true)
                }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                onMain {
                    // Capabilities are read again from ConnectivityManager rather than taken from
                    // the caps argument.
                    val cachedCaps = cm.getNetworkCapabilities(network)
                    // A preferred network whose caps are gone, or that lost INTERNET or gained
                    // VPN, is dropped and refreshed with the offline delay. Any other network is
                    // offered to maybeAdopt, which can promote it once it becomes VALIDATED.
                    if (network == preferredPhysical &&
                        (cachedCaps == null || !isPhysicalInternet(cachedCaps))
                    ) {
                        preferredPhysical = null
                        scheduleRefresh(true)
                        return@onMain
                    }
                    maybeAdopt(cm, network)
                    scheduleRefresh(false)
                }
            }
        }

        // NOT_VPN keeps the TUN interface out of these callbacks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(request, callback)

        // A failing unregister is swallowed by runCatching. Clearing preferredPhysical affects
        // every caller, because the field is shared by the object.
        return {
            stopped.set(true)
            pendingDebounce?.let { mainHandler.removeCallbacks(it) }
            pendingDebounce = null
            runCatching { cm.unregisterNetworkCallback(callback) }
            preferredPhysical = null
        }
    }

    /** Физическая сеть, через которую реально лежит интернет. */
    fun getUnderlyingNetwork(context: Context): Network? {
        val cm = connectivityManager(context)
        // The preferred network wins even when unvalidated, as long as it is non-VPN with
        // INTERNET. The result is null when only VPN networks exist or there are no networks.
        preferredPhysical?.let { network ->
            if (isUsable(cm, network)) return network
        }
        return findPhysical(cm, requireValidated = true)
            ?: findPhysical(cm, requireValidated = false)
    }

    /**
     * Выбираем лучшую физичку: кандидат заменяет текущую, если та непригодна,
     * либо если текущая без валидации, а кандидат — валидирован.
     */
    private fun maybeAdopt(cm: ConnectivityManager, incoming: Network) {
        // Unknown caps, or a network that is VPN or lacks INTERNET, leave the preference
        // unchanged.
        val caps = cm.getNetworkCapabilities(incoming) ?: return
        if (!isPhysicalInternet(caps)) return
        val current = preferredPhysical
        val currentUsable = current != null && isUsable(cm, current)
        val currentValidated = current != null && isValidated(cm, current)
        val incomingValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Example: current Wi-Fi is usable but unvalidated and incoming LTE is validated, so LTE
        // is adopted. If both are validated, the current network is kept.
        if (!currentUsable || (!currentValidated && incomingValidated)) {
            preferredPhysical = incoming
        }
    }

    private fun findPhysical(cm: ConnectivityManager, requireValidated: Boolean): Network? {
        val active = cm.activeNetwork
        // The system default wins when it qualifies. If the default is a VPN it fails matches, and
        // the first qualifying entry of allNetworks is returned.
        if (active != null && matches(cm, active, requireValidated)) return active
        return cm.allNetworks.firstNotNullOfOrNull { network ->
            if (matches(cm, network, requireValidated)) network else null
        }
    }

    private fun isUsable(cm: ConnectivityManager, network: Network): Boolean =
        matches(cm, network, requireValidated = false)

    private fun isValidated(cm: ConnectivityManager, network: Network): Boolean =
        matches(cm, network, requireValidated = true)

    private fun matches(cm: ConnectivityManager, network: Network, requireValidated: Boolean): Boolean {
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (!isPhysicalInternet(caps)) return false
        if (requireValidated &&
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) return false
        return true
    }

    /**
     * VALIDATED is not part of this test; matches checks it separately.
     */
    private fun isPhysicalInternet(caps: NetworkCapabilities): Boolean =
        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

    private fun connectivityManager(context: Context): ConnectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
