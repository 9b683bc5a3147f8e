/*
 * Until its coroutine scope is cancelled, recomputes the elapsed seconds since the connection
 * start about once a second and publishes them into Compose state.
 */
package com.elrevel.knopka.ui.screens

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.updateElapsedSeconds(
    connectedSinceElapsedMs: Long,
    elapsedSeconds: MutableLongState,
) {
    while (isActive) {
        val seconds = tvElapsedSecondsSince(connectedSinceElapsedMs)
        // Writing only on change avoids recompositions when the value is unchanged.
        if (seconds != elapsedSeconds.longValue) {
            elapsedSeconds.longValue = seconds
        }
        delay(1_000)
    }
}
