/*
 * Folds connection flags into a single UI state for display.
 */
package com.elrevel.knopka.vpn

import com.elrevel.knopka.ui.state.ConnectionState

object ConnectionStateMapper {
    fun map(
        userEnabled: Boolean,
        connecting: Boolean,
        tunnelUp: Boolean,
        waitingReconnect: Boolean,
        hasInternet: Boolean,
    ): ConnectionState =
        when {
            // Order matters: a user switch that is off wins even while connecting or tunnelUp is
            // true.
            !userEnabled -> ConnectionState.OFF
            // A tunnel that is up without internet, for example tunnelUp true and hasInternet
            // false, shows as CONNECTING rather than ON.
            connecting || waitingReconnect || (tunnelUp && !hasInternet) -> ConnectionState.CONNECTING
            tunnelUp && hasInternet -> ConnectionState.ON
            else -> ConnectionState.OFF
        }
}
