/*
 * Root TV composable: it creates the settings store once and records the launch, fetches configs,
 * restarts auto-update, then renders TvScreen.
 */
package com.elrevel.knopka.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.elrevel.knopka.BuildConfig
import com.elrevel.knopka.data.VpnConfigAutoUpdate
import com.elrevel.knopka.data.VpnConfigUpdater
import com.elrevel.knopka.data.VpnSettingsStore
import com.elrevel.knopka.ui.screens.TvScreen

@Composable
fun TvKnopkaApp() {
    val context = LocalContext.current
    // remember runs this block, including the version-launch call, only on first composition.
    val store = remember {
        VpnSettingsStore(context.applicationContext).apply {
            onAppVersionLaunched(BuildConfig.VERSION_CODE)
        }
    }

    // The Unit key runs this once per entry into composition, and the fetch completes before the
    // restart.
    LaunchedEffect(Unit) {
        VpnConfigUpdater.fetchConfigs(store)
        VpnConfigAutoUpdate.restart(context)
    }

    TvScreen(store)
}
