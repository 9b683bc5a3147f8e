/*
 * Recovery tests of the VPN session on Robolectric's clock. They cover losing and regaining
 * internet, moving to another network, a core that stops by itself, connect retries with backoff
 * and channel flips, refused consent, and channel probing. The vpn package is instrumented so that
 * its wall clock follows Robolectric's. Each test clears the session log and moves the clock past
 * the minimum connect interval first. The helpers then advance time in fixed steps, and the tests
 * read the session's log, state, active channel and tun count.
 */
package com.elrevel.knopka

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import com.elrevel.knopka.VpnHost.advance
import com.elrevel.knopka.VpnHost.app
import com.elrevel.knopka.VpnHost.awaitState
import com.elrevel.knopka.VpnHost.cm
import com.elrevel.knopka.VpnHost.connect
import com.elrevel.knopka.VpnHost.networkEvent
import com.elrevel.knopka.VpnHost.online
import com.elrevel.knopka.VpnHost.state
import com.elrevel.knopka.VpnHost.tun
import com.elrevel.knopka.data.DefaultVpnConfig
import com.elrevel.knopka.stubs.ShadowVpnServiceBuilder
import com.elrevel.knopka.ui.state.ActiveChannel
import com.elrevel.knopka.ui.state.ConnectionState
import com.elrevel.knopka.vpn.VpnConnectionState
import com.elrevel.knopka.vpn.VpnConnect
import com.elrevel.knopka.vpn.VpnSessionLog
import com.elrevel.knopka.vpn.VpnTiming
import com.elrevel.knopka.vpn.XrayCore
import libv2ray.CoreController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

// The session spaces connect attempts by the wall clock: instrumenting it puts that clock on Robolectric's too.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.elrevel.knopka.vpn"])
class VpnRecoveryTest {
    /**
     * Counts every tun established since the last destroyServices.
     */
    private val tuns get() = ShadowVpnServiceBuilder.established.size
    private val log get() = VpnSessionLog.entries.value
    /**
     * The text of the notification with id 1.
     */
    private val notificationText get() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).extras.getString("android.text")

    @Before fun start() {
        VpnSessionLog.clear()
        advance(VpnTiming.MIN_CONNECT_INTERVAL_MS) // the device has been up for a while
    }

    @After fun stop() = VpnHost.destroyServices()

    /** The VPN has been ON for a minute, so the next connect attempt isn't held back by the last one. */
    private fun connectedForAMinute() {
        connect()
        // A minute of ON time means the next connect attempt is not held back by this one.
        advance(60_000)
    }

    private fun loseInternet(network: Network) {
        VpnHost.offline()
        networkEvent { onLost(network) }
        // After 1.2 s the session has reacted to the loss; the test checks CONNECTING with the
        // core stopped.
        advance(1_200)
    }

    private fun regain(network: Network) {
        online(network)
        networkEvent { onAvailable(network) }
        advance(1_000)
    }

    @Test fun internetLostParksTheCoreThenResumesInPlaceOrThroughANewTun() {
        connect()
        val network = cm.activeNetwork!!
        loseInternet(network)
        assertEquals(ConnectionState.CONNECTING, state)
        assertFalse(XrayCore.isRunning)
        // The tun stays open while the session waits for the network.
        assertTrue(tun.fd.fileDescriptor.valid())
        assertEquals("Ожидание сети…", notificationText)

        regain(network)
        awaitState(ConnectionState.ON)
        assertTrue(XrayCore.isRunning)
        // A quick return resumes on the same tun, so only one tun has been established.
        assertEquals(1, tuns)

        loseInternet(network)
        // An extra 3 s makes this outage longer. On its return, the session closes the old tun and
        // opens a second one.
        advance(3_000)
        regain(network)
        ComposedScreen.waitUntil { !tun.fd.fileDescriptor.valid() }
        advance(3_000)
        awaitState(ConnectionState.ON)
        assertEquals(2, tuns)
        assertEquals("VPN включён", notificationText)
    }

    @Test fun anotherNetworkReopensTheTun() {
        connectedForAMinute()
        // A second network with net id 7, reported as connected ethernet; the old network goes
        // offline and this one comes online.
        val other = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, true))
        VpnHost.offline()
        online(other)
        networkEvent { onAvailable(other) }
        advance(1_000)
        ComposedScreen.waitUntil { !ShadowVpnServiceBuilder.established[0].fd.fileDescriptor.valid() }
        advance(3_000)
        awaitState(ConnectionState.ON)
        assertEquals(2, tuns)
    }

    @Test fun aCoreThatStopsByItselfReconnectsAfterThreeSeconds() {
        connectedForAMinute()
        // Stops the core's loop from outside through its private controller field, as if the core
        // had stopped by itself.
        ReflectionHelpers.getField<CoreController>(XrayCore, "controller").stopLoop()
        ComposedScreen.waitUntil { state == ConnectionState.CONNECTING }
        assertFalse(tun.fd.fileDescriptor.valid())
        // At 2.9 s no new tun exists yet; the next 100 ms reaches 3 s, and the reconnect opens a
        // second tun.
        advance(2_900)
        assertEquals(1, tuns)
        advance(100)
        awaitState(ConnectionState.ON)
        assertEquals(2, tuns)
    }

    @Test fun connectFailuresRetryWithBackoffFlipChannelOrGiveUp() {
        // An empty primary config fails every connect, so the session logs retries.
        VpnHost.storeConfigs(primary = "{}")
        online()
        VpnConnect.start(app)
        VpnHost.startService()
        // Worked numbers: the delays double from 5 to 10 to 20. The next doubling, 40, is held at
        // 30, and the delay stays 30 after that. Each entry is checked, the log is cleared, and
        // the clock moves by exactly that delay.
        for (delay in listOf(5, 10, 20, 30, 30)) {
            ComposedScreen.waitUntil { log.lastOrNull().orEmpty().contains("Connect retry") }
            assertTrue(log.last(), log.last().endsWith("Connect retry on PRIMARY in ${delay}s"))
            VpnSessionLog.clear()
            advance(delay * 1_000L)
        }
        VpnHost.destroyServices()

        // With a working secondary config, a primary failure flips the session to SECONDARY, which
        // comes up after 5 s.
        VpnHost.storeConfigs(primary = "{}", secondary = DefaultVpnConfig.JSON)
        VpnConnect.start(app)
        VpnHost.startService()
        ComposedScreen.waitUntil { log.lastOrNull().orEmpty().contains("Channel → SECONDARY") }
        advance(5_000)
        awaitState(ConnectionState.ON)
        assertEquals(ActiveChannel.SECONDARY, VpnConnectionState.activeChannel.value)
        VpnHost.destroyServices()

        VpnHost.storeConfigs()
        VpnConnect.start(app)
        // A non-null prepare result means consent is missing, so the service gives up in OFF and
        // stops itself.
        ShadowVpnService.setPrepareResult(Intent())
        val refused = VpnHost.startService()
        awaitState(ConnectionState.OFF)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
    }

    @Test fun aFailedProbeSwitchesChannelAndOneChannelIsNotProbed() {
        connect()
        advance(5_000)
        // Real time lets background work run before the clock moves 10 ms more; with only one
        // channel, nothing is logged as a probe.
        Thread.sleep(500)
        advance(10)
        assertFalse(log.any { it.contains("Probe") })
        VpnHost.destroyServices()

        // With two channels, the session starts on PRIMARY. Five seconds later it moves to
        // SECONDARY on a second tun and reaches ON.
        connect(secondary = DefaultVpnConfig.JSON)
        assertEquals(ActiveChannel.PRIMARY, VpnConnectionState.activeChannel.value)
        advance(5_000)
        ComposedScreen.waitUntil { VpnConnectionState.activeChannel.value == ActiveChannel.SECONDARY && state == ConnectionState.ON && tuns == 2 }
    }
}
