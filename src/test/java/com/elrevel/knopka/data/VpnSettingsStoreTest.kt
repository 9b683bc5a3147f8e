package com.elrevel.knopka.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnSettingsStoreTest {
    private val store = VpnSettingsStore(RuntimeEnvironment.getApplication())

    @Test fun saveConfigsStoresNormalisedJsonAndRejectsMalformedWithoutWriting() {
        val saved = store.saveConfigs(" {\"inbounds\": []} ", "", " tube ", -4).getOrThrow()
        assertEquals(JSONObject("{\"inbounds\": []}").toString(2), saved.primaryJson)
        assertEquals("tube" to 0, saved.allowedAppKeywords to saved.updateIntervalMinutes)

        // The truncated JSON gives a failed Result, and the snapshot still equals the first save.
        assertTrue(store.saveConfigs("{\"inbounds\": ", "", "other", 9).isFailure)
        assertEquals(saved, store.loadSnapshot())
    }

    @Test fun updateUrlSettingTakesLinksAndMapsEmptyAndTheOldPhoneUrlToTheTvDefault() {
        assertEquals("https://mirror.example/update-tv", store.saveUpdateSchedule("knopka://mirror.example/update-tv", 15).updateUrl)
        assertEquals(VpnSettingsStore.DEFAULT_UPDATE_URL, store.saveUpdateSchedule("  ", 15).updateUrl)
        assertEquals(
            VpnSettingsStore.DEFAULT_UPDATE_URL,
            store.saveUpdateSchedule("https://updates.vpn-host.example/update", 15).updateUrl,
        )
    }

    @Test fun appIdIsMadeOnceAndKept() {
        val id = store.appId()
        assertTrue(id.isNotBlank())
        // A second store on the same application reads the same id, so the id is persisted rather
        // than made per instance.
        assertEquals(id, VpnSettingsStore(RuntimeEnvironment.getApplication()).appId())
    }
}
