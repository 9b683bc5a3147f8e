/*
 * Outcome of a config fetch plus a forced-update flag; failed() leaves that flag false.
 */
package com.elrevel.knopka.data

data class ConfigFetchResult(
    val outcome: ConfigUpdateOutcome,
    val forceUpdate: Boolean = false,
) {
    companion object {
        fun failed() = ConfigFetchResult(ConfigUpdateOutcome.FAILED)
    }
}
