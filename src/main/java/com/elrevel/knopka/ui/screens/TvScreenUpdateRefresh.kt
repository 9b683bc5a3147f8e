/*
 * Checks for an update twice, 1.5 seconds apart, and writes each result into the Compose flag, so
 * the second result replaces the first.
 */
package com.elrevel.knopka.ui.screens

import androidx.compose.runtime.MutableState

import com.elrevel.knopka.data.VpnSettingsStore

import kotlinx.coroutines.delay

internal suspend fun checkUpdateAfterDelay(
    settingsStore: VpnSettingsStore,
    updateAvailable: MutableState<Boolean>,
) {
    refreshUpdateAvailable(settingsStore) { updateAvailable.value = it }
    delay(1_500)
    refreshUpdateAvailable(settingsStore) { updateAvailable.value = it }
}
