/*
 * On/off tests of the VPN through the power row, the service's null-intent restart and revoke, and
 * allowed-app routing. Before each test the server offers a primary config with a DNS list and a
 * tun inbound, and the store points at it. Each test drives MainActivity through ComposedScreen
 * and the system side through VpnHost. It then checks the published states, the tun the builder
 * established, the core, the stored user wish and the notifications. After each test, screens
 * close before services are destroyed and the server stops.
 */
package com.elrevel.knopka

import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageInfo
import com.elrevel.knopka.VpnHost.app
import com.elrevel.knopka.VpnHost.awaitState
import com.elrevel.knopka.VpnHost.online
import com.elrevel.knopka.VpnHost.startService
import com.elrevel.knopka.VpnHost.state
import com.elrevel.knopka.VpnHost.store
import com.elrevel.knopka.VpnHost.tun
import com.elrevel.knopka.ui.state.ConnectionState
import com.elrevel.knopka.vpn.VpnConnect
import com.elrevel.knopka.vpn.XrayCore
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class VpnOnOffTest {
    @get:Rule val folder = TemporaryFolder()
    private val server by lazy { UpdateServer(folder.root.toPath(), 0) }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun serveConfig() {
        // DNS servers come both as plain strings and as objects with an address; the on test
        // expects both forms in the tun's DNS list.
        folder.newFile("update-tv.json").writeText(
            JSONObject().put(
                "primary",
                JSONObject(
                    """{"dns": {"servers": ["1.1.1.1", {"address": "9.9.9.9"}]},
                        "inbounds": [{"tag": "tun", "protocol": "tun", "settings": {"MTU": 1400, "inet4_address": "10.10.0.2/30"}}]}""",
                ),
            ).toString(),
        )
        store.saveUpdateSchedule(server.url("/update-tv"), 15)
    }

    @After fun stop() {
        ComposedScreen.closeAll()
        VpnHost.destroyServices()
        server.stop()
    }

    @Test fun pressingThePowerRowTurnsTheVpnOnAndShowsTheTime() {
        val activity = ComposedScreen.launch()
        ComposedScreen.waitUntil { server.log.isNotEmpty() }
        store.saveConfigs("", "", "", 15) // the launch fetch stored one: the press must fetch it again

        ComposedScreen.press(activity, "Включить")
        // Waits until the press has fetched the config again and asked for VPN consent.
        ComposedScreen.waitUntil { store.hasVpnConfig() && shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Two requests: the launch fetch and the press's fetch.
        assertEquals(2, server.log.size)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The network is online before consent is granted, so the service finds internet when it
        // starts.
        online()
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Subscribed before the service starts, so that CONNECTING is recorded.
        val states = VpnHost.statesSeen()
        val service = startService()

        assertEquals("Подключение…", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))
        awaitState(ConnectionState.ON)
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.ON), states)
        assertEquals(listOf(1400, "10.10.0.2/30", listOf("1.1.1.1", "9.9.9.9"), listOf("0.0.0.0/0")), listOf(tun.mtu, tun.addresses.single(), tun.dnsServers, tun.routes))
        // With no allowed-app keywords, only the app's own package is kept out of the tunnel.
        assertEquals(listOf(app.packageName), tun.disallowedApps)
        assertTrue(XrayCore.isRunning)
        ComposedScreen.waitUntil { "00:00:00" in ComposedScreen.texts(activity) }

        // Worked number: 65 s on Robolectric's clock shows as 00:01:05.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        ComposedScreen.waitUntil { "00:01:05" in ComposedScreen.texts(activity) }
    }

    @Test fun pressingAgainTurnsItOffAndCancelsWhileConnecting() {
        VpnHost.storeConfigs()
        online()
        val activity = ComposedScreen.launch()
        ComposedScreen.press(activity, "Включить")
        val service = startService()
        awaitState(ConnectionState.ON)
        val tunFd = tun.fd
        ComposedScreen.waitUntil { "00:00:00" in ComposedScreen.texts(activity) }

        // The row's label is now the elapsed time, so that is the text pressed; the stop intent is
        // then delivered to the running service.
        ComposedScreen.press(activity, "00:00:00")
        VpnHost.deliver(service)
        assertEquals(ConnectionState.OFF, state)
        assertFalse(store.userWantedVpn())
        assertFalse(XrayCore.isRunning)
        // The tun's file descriptor has been closed.
        assertFalse(tunFd.fileDescriptor.valid())
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // Offline, so the second connect stays in CONNECTING, and that is when it is cancelled.
        VpnHost.offline()
        ComposedScreen.press(activity, "Включить")
        val waiting = startService()
        assertEquals(ConnectionState.CONNECTING, state)
        ComposedScreen.press(activity, "00:00:00")
        VpnHost.deliver(waiting)
        assertEquals(ConnectionState.OFF, state)
        assertFalse(store.userWantedVpn())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun nullIntentRestoresTheWantedSessionAndRevokeStopsIt() {
        VpnHost.storeConfigs()
        online()
        // A null intent is what a system restart delivers; with no stored wish for the VPN, the
        // service stops itself.
        val unwanted = startService(null)
        assertTrue(shadowOf(unwanted.get()).isStoppedBySelf)
        assertEquals(ConnectionState.OFF, state)

        store.setUserWantedVpn(true)
        // Once the user's wish is stored, the same null intent brings the session back up to ON.
        val restored = startService(null)
        awaitState(ConnectionState.ON)
        assertTrue(XrayCore.isRunning)

        restored.get().onRevoke()
        assertEquals(ConnectionState.OFF, state)
        assertFalse(XrayCore.isRunning)
        assertTrue(shadowOf(restored.get()).isStoppedBySelf)
    }

    @Test fun allowedAppKeywordsRouteOnlyMatchingInstalledAppsOrFailTheConnect() {
        for (name in listOf("com.netflix.mediaclient", "com.google.android.youtube", "com.example.weather")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        // Keywords are split on semicolons and matched against installed package names. "tube" and
        // "netflix" each match one package. The app's own package is left out of the allowed list.
        val service = VpnHost.connect(allowedApps = "tube; netflix; knopka")
        assertEquals(listOf("com.google.android.youtube", "com.netflix.mediaclient"), tun.allowedApps)
        // When an allowed list is used, nothing is disallowed.
        assertEquals(emptyList<String>(), tun.disallowedApps)
        VpnConnect.stop(app)
        VpnHost.deliver(service)

        // A keyword that matches no installed package makes the connect end in OFF, with the
        // service stopped and no core running.
        VpnHost.storeConfigs(allowedApps = "nothing-installed")
        VpnConnect.start(app)
        val failing = startService()
        awaitState(ConnectionState.OFF)
        assertTrue(shadowOf(failing.get()).isStoppedBySelf)
        assertFalse(XrayCore.isRunning)
    }
}
