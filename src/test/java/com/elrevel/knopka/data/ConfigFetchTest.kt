/*
 * Drives VpnConfigUpdater.fetchConfigs against a local UpdateServer and checks its outcome and
 * what VpnSettingsStore then holds. Each test writes the bundle the server will answer into the
 * temporary folder, then fetches synchronously through runBlocking. It then compares the stored
 * snapshot or the server's request log. Before each test, the update URL points at the server with
 * a 15 minute interval. The tests cover these cases: request headers, unchanged refetches,
 * failures that keep old values, fields that clear values, clamped intervals, and the app update
 * fields behind forceUpdate.
 */
package com.elrevel.knopka.data

import com.elrevel.knopka.ui.state.ConnectionState
import com.elrevel.knopka.vpn.VpnConnectionState
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RuntimeEnvironment
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class ConfigFetchTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because the temporary folder's root exists only once the rule has run.
     */
    private val server by lazy { UpdateServer(folder.root.toPath(), 0) }
    private val store by lazy { VpnSettingsStore(RuntimeEnvironment.getApplication()) }
    private val config = JSONObject(DefaultVpnConfig.JSON)
    /**
     * A getter, so every read is a fresh loadSnapshot.
     */
    private val stored get() = store.loadSnapshot()

    @Before fun pointAtServer() {
        store.saveUpdateSchedule(server.url("/update-tv"), 15)
    }

    @After fun stopServer() = server.stop()

    /**
     * Overwrites the file the server sends for /update-tv, so the next fetch gets the new bundle.
     */
    private fun serve(bundle: JSONObject) = folder.root.resolve("update-tv.json").writeText(bundle.toString())

    private fun fetch() = runBlocking { VpnConfigUpdater.fetchConfigs(store) }

    @Test fun fetchSendsTheAppHeadersAndStoresTheBundleOnce() {
        // Only a secondary config is stored, which shows that a bundle without a secondary field
        // clears it.
        store.saveConfigs("", DefaultVpnConfig.JSON, "", 15).getOrThrow()
        serve(JSONObject().put("primary", config).put("apps", " youtube ; netflix "))

        assertEquals(ConfigUpdateOutcome.UPDATED, fetch().outcome)
        // The primary object comes back pretty-printed with an indent of 2, and the keywords come
        // back trimmed.
        assertEquals(config.toString(2), stored.primaryJson)
        assertEquals("", stored.secondaryJson)
        assertEquals("youtube ; netflix", stored.allowedAppKeywords)
        // Not connected yet, so no channel header is sent and the server logs null for it.
        assertEquals("GET /update-tv ai=${store.appId()} channel=null ver=30", server.log.last())

        // Publishing ON makes the request carry channel=primary. OFF is restored in finally, so a
        // failing assertion cannot leave ON published for later tests.
        VpnConnectionState.publish(ConnectionState.ON)
        try {
            // The same bundle a second time changes nothing, so the outcome is UNCHANGED.
            assertEquals(ConfigUpdateOutcome.UNCHANGED, fetch().outcome)
        } finally {
            VpnConnectionState.publish(ConnectionState.OFF)
        }
        assertTrue(server.log.last().contains(" channel=primary "))
    }

    @Test fun aFailedFetchKeepsWhatWasStored() {
        store.saveConfigs(DefaultVpnConfig.JSON, "", "tube", 15).getOrThrow()
        val before = stored
        // A separate loopback server that answers every path with 500 and, through the length -1,
        // no body.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        try {
            store.saveUpdateSchedule("http://127.0.0.1:${failing.address.port}/update-tv", 15)
            assertEquals(ConfigUpdateOutcome.FAILED, fetch().outcome)
        } finally {
            failing.stop(0)
        }
        store.saveUpdateSchedule(server.url("/update-tv"), 15)
        // The second failure is a body that parses as a JSON array rather than an object.
        folder.root.resolve("update-tv.json").writeText("[1, 2]")
        assertEquals(ConfigUpdateOutcome.FAILED, fetch().outcome)
        // After both failures the snapshot equals the one taken before, so a failed fetch writes
        // nothing.
        assertEquals(before, stored)
    }

    @Test fun nullOrEmptyFieldsClearAndABodyWithoutVpnFieldsClearsAll() {
        store.saveConfigs(DefaultVpnConfig.JSON, DefaultVpnConfig.JSON, "tube", 15).getOrThrow()
        // An explicit JSON null for primary, an object for apps and a missing secondary all end up
        // as empty strings.
        serve(JSONObject().put("primary", JSONObject.NULL).put("apps", JSONObject()))
        assertEquals(ConfigUpdateOutcome.UPDATED, fetch().outcome)
        assertEquals(listOf("", "", ""), listOf(stored.primaryJson, stored.secondaryJson, stored.allowedAppKeywords))

        store.saveConfigs(DefaultVpnConfig.JSON, "", "tube", 15).getOrThrow()
        // A bundle with none of the VPN fields clears the configs and the keywords. The second
        // identical fetch then has nothing left to clear.
        serve(JSONObject().put("needUpdate", 0))
        assertEquals(ConfigUpdateOutcome.UPDATED, fetch().outcome)
        assertFalse(stored.hasVpnConfig)
        assertEquals("", stored.allowedAppKeywords)
        assertEquals(ConfigUpdateOutcome.UNCHANGED, fetch().outcome)
    }

    @Test fun intervalsAreStoredClampedAndCountAsAnUpdate() {
        // The interval 5 replaces the 15 set in @Before. A negative preferPrimaryAfterSecondaryMin
        // of -3 is stored as 0.
        serve(JSONObject().put("primary", config).put("updateIntervalMin", 5).put("preferPrimaryAfterSecondaryMin", -3))
        fetch()
        assertEquals(5 to 0, stored.updateIntervalMinutes to stored.preferPrimaryAfterSecondaryMin)

        serve(JSONObject().put("primary", config).put("updateIntervalMin", 7).put("preferPrimaryAfterSecondaryMin", 0))
        // Only the interval differs, from 5 to 7, and that alone counts as UPDATED. Repeating the
        // same bundle then gives UNCHANGED.
        assertEquals(ConfigUpdateOutcome.UPDATED, fetch().outcome)
        assertEquals(7, stored.updateIntervalMinutes)
        assertEquals(ConfigUpdateOutcome.UNCHANGED, fetch().outcome)
    }

    @Test fun appUpdateFieldsAreStoredAndForceOnlyAfterAnAcknowledgedNeed() {
        // Trace: launched as 30, needUpdate 31 marks an update as available and saves the APK URL
        // without forcing it. needUpdate 32 then forces it. Once the app has launched as 32, the
        // same bundle neither forces nor offers an update.
        store.onAppVersionLaunched(30)
        val apk = server.url("/knopka-tv.apk")
        serve(JSONObject().put("needUpdate", 31).put("update", apk))
        assertFalse(fetch().forceUpdate)
        assertTrue(store.hasApkUpdateAvailable())
        assertEquals(apk, store.savedApkUrl())

        serve(JSONObject().put("needUpdate", 32).put("update", apk))
        assertTrue(fetch().forceUpdate)
        assertTrue(store.pendingForceUpdate())

        store.onAppVersionLaunched(32)
        assertFalse(fetch().forceUpdate)
        assertFalse(store.hasApkUpdateAvailable())
    }
}
