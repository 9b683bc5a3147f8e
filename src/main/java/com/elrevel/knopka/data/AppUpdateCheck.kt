/*
 * Result of one update check, with the rule for forcing an update.
 */
package com.elrevel.knopka.data

data class AppUpdateCheck(
    val available: Boolean,
    val needUpdate: Int?,
    val apkUrl: String?,
) {
    /**
     * Example: needUpdate 5, acked 3, installed 4 and a non-blank link give true; acked 5 or
     * installed 5 gives false.
     */
    fun requiresForceUpdate(ackedNeedUpdate: Int, installedVersionCode: Int): Boolean =
        available &&
            needUpdate != null &&
            needUpdate > ackedNeedUpdate &&
            installedVersionCode < needUpdate &&
            !apkUrl.isNullOrBlank()

    companion object {
        val Unavailable = AppUpdateCheck(false, null, null)
    }
}
