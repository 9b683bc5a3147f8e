/*
 * Launch tests of MainActivity against UpdateServer. The first test serves nothing and checks the
 * title, the power row, the app key and the title font. The second test serves a bundle holding a
 * primary config and an update, then checks that the config is stored and the update row appears.
 */
package com.elrevel.knopka


import androidx.core.content.res.ResourcesCompat
import com.elrevel.knopka.data.DefaultVpnConfig
import com.elrevel.knopka.data.VpnConfigFetcher
import com.elrevel.knopka.data.VpnSettingsStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy, because the TemporaryFolder root exists only once the rule has run; port 0 picks a
     * free port.
     */
    private val server by lazy { UpdateServer(folder.root.toPath(), 0) }
    private val store by lazy { VpnSettingsStore(RuntimeEnvironment.getApplication()) }

    @After fun stop() {
        ComposedScreen.closeAll()
        server.stop()
    }

    @Test fun launchShowsTitlePowerRowAndAppKey() {
        store.saveUpdateSchedule(server.url("/update-tv"), 15)
        val activity = ComposedScreen.launch()
        // A logged request means the launch fetch has reached the server.
        ComposedScreen.waitUntil { server.log.isNotEmpty() }

        val texts = ComposedScreen.texts(activity)
        // The last four characters of the app id are shown as the key.
        assertTrue(texts.containsAll(listOf("K N O P K A  T V", "Включить", store.appId().takeLast(4))))
        // No update-tv.json was written, so no update is offered.
        assertFalse("Обновить" in texts)
        assertNotNull(ResourcesCompat.getFont(activity, R.font.knopka_title))
    }

    @Test fun launchFetchesTheBundleAndShowsTheUpdateRow() {
        folder.newFile("update-tv.json").writeText(
            JSONObject().put("primary", JSONObject(DefaultVpnConfig.JSON))
                .put("needUpdate", 31).put("update", server.url("/knopka-tv.apk")).toString(),
        )
        store.saveUpdateSchedule(server.url("/update-tv"), 15)
        // The screen reads the update flag on start and again 1.5 s later: a warm HTTP stack lets the launch
        // fetch land in between, as it does on a device.
        runBlocking { VpnConfigFetcher.fetch(server.url("/warm-up")) }
        val activity = ComposedScreen.launch()
        // Waits for the update row, which appears only once the fetched update flag is read.
        ComposedScreen.waitUntil { "Обновить" in ComposedScreen.texts(activity) }

        // The stored primary is the served config re-serialised with an indent of 2.
        assertEquals(JSONObject(DefaultVpnConfig.JSON).toString(2), store.loadSnapshot().primaryJson)
        assertTrue("Включить" in ComposedScreen.texts(activity))
    }
}
