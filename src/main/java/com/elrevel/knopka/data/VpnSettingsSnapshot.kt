package com.elrevel.knopka.data

/**
 * One read of the stored settings, as VpnSettingsStore.loadSnapshot gives it.
 */
data class VpnSettingsSnapshot(
    val updateUrl: String,
    val updateIntervalMinutes: Int,
    val allowedAppKeywords: String,
    val primaryJson: String,
    val secondaryJson: String,
    val tunnelJson: String,
    val preferPrimaryAfterSecondaryMin: Int,
) {
    /** A primary or a secondary config is stored. */
    val hasVpnConfig: Boolean
        get() = primaryJson.isNotBlank() || secondaryJson.isNotBlank()
}
