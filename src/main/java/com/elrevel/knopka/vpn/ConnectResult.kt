/*
 * Results a connect attempt can report: success, failure with message, or network error.
 */
package com.elrevel.knopka.vpn

sealed interface ConnectResult {
    data object Success : ConnectResult

    data class Failed(
        val message: String,
    ) : ConnectResult

    data object NetworkError : ConnectResult
}
