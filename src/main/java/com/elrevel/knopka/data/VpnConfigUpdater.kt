/*
 * Reads the update URL from a fresh settings snapshot and has the store fetch and save configs
 * from that URL.
 */
package com.elrevel.knopka.data

object VpnConfigUpdater {
    /** Fetches configs from the store's update URL setting. */
    suspend fun fetchConfigs(store: VpnSettingsStore): ConfigFetchResult =
        store.fetchAndUpdateConfigs(store.loadSnapshot().updateUrl)
}
