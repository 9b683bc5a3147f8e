/*
 * Shared fixture for the VPN tests. Each getter re-reads on every access: the current application,
 * a new VpnSettingsStore over it, the published connection state, and the latest tun the builder
 * stub established. online, offline and networkEvent set what ConnectivityManager reports.
 * startService and deliver hand the app's started intents to KnopkaVpnService controllers, which
 * are kept so that destroyServices can end them after each test.
 */
package com.elrevel.knopka

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import com.elrevel.knopka.data.DefaultVpnConfig
import com.elrevel.knopka.data.VpnSettingsStore
import com.elrevel.knopka.stubs.ShadowVpnServiceBuilder
import com.elrevel.knopka.ui.state.ConnectionState
import com.elrevel.knopka.vpn.KnopkaVpnService
import com.elrevel.knopka.vpn.VpnConnect
import com.elrevel.knopka.vpn.VpnConnectionState
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** The host's part around the VPN: the device's networks, the consent answer, the services Android starts. */
object VpnHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a new store over the application.
     */
    val store get() = VpnSettingsStore(app)
    val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!
    val state get() = VpnConnectionState.connectionState.value
    /**
     * The newest tun; last throws if no tun has been established yet.
     */
    val tun get() = ShadowVpnServiceBuilder.established.last()

    /** The device is on [network], a physical network with INTERNET and VALIDATED, and the VPN is consented. */
    fun online(network: Network = cm.activeNetwork!!): Network {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ShadowVpnService.setPrepareResult(null)
        return network
    }

    /** The device's active network loses its internet. */
    fun offline() = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork!!, ShadowNetworkCapabilities.newInstance())

    /**
     * Controllers created in this test, ended by destroyServices.
     */
    private val services = mutableListOf<ServiceController<KnopkaVpnService>>()

    /**
     * Creates the service Android would start for [intent] (by default the newest one the app sent) and delivers
     * the intent.
     */
    fun startService(intent: Intent? = shadowOf(app).nextStartedService): ServiceController<KnopkaVpnService> =
        Robolectric.buildService(KnopkaVpnService::class.java, intent).create().startCommand(0, 1).also { services += it }

    /** Destroys the services a test created, as Android does when the process ends. */
    fun destroyServices() {
        services.forEach { it.destroy() }
        services.clear()
        // Clearing the established tuns lets the next test count tuns from zero.
        ShadowVpnServiceBuilder.established.clear()
    }

    /** Delivers the newest intent the app sent to the running service. */
    fun deliver(service: ServiceController<KnopkaVpnService>) {
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    fun storeConfigs(primary: String = DefaultVpnConfig.JSON, secondary: String = "", allowedApps: String = "") {
        // The update interval is fixed at 15; getOrThrow fails the test if saving fails.
        store.saveConfigs(primary, secondary, allowedApps, 15).getOrThrow()
    }

    /** Every state the session publishes from now on, as it publishes it. */
    fun statesSeen(): List<ConnectionState> = CopyOnWriteArrayList<ConnectionState>().also { seen ->
        CoroutineScope(Dispatchers.Unconfined).launch { VpnConnectionState.connectionState.drop(1).collect { seen += it } }
    }

    /** The user turned the VPN on with these configs stored; the session is ON. */
    fun connect(
        primary: String = DefaultVpnConfig.JSON,
        secondary: String = "",
        allowedApps: String = "",
    ): ServiceController<KnopkaVpnService> {
        // Order matters: configs and network come first, then VpnConnect.start sends the intent
        // that startService consumes.
        storeConfigs(primary, secondary, allowedApps)
        online()
        VpnConnect.start(app)
        return startService().also { awaitState(ConnectionState.ON) }
    }

    /**
     * Moves the clock on by [ms], running what falls due on the main looper. The session's timers take their
     * start time on their own threads: they get a moment to start first.
     */
    fun advance(ms: Long) {
        // 100 ms of real time first, so timers on other threads can take their start time before
        // the clock moves.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Android tells the app's network callbacks about [network]. */
    fun networkEvent(event: ConnectivityManager.NetworkCallback.() -> Unit) = shadowOf(cm).networkCallbacks.forEach(event)

    /** Waits, running the main looper, until the session publishes [expected]. */
    fun awaitState(expected: ConnectionState) = ComposedScreen.waitUntil { state == expected }
}
