/*
 * Pairs a forced-update flag with the update check it goes with.
 */
package com.elrevel.knopka.data

data class AppUpdateLaunchDecision(
    val forceUpdate: Boolean,
    val check: AppUpdateCheck,
)
