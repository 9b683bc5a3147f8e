/*
 * Keeps process-wide VPN status as read-only StateFlows: the connection state, the active channel
 * and the moment the tunnel came up. Code in this module writes through publish, publishChannel
 * and resetChannel, and other code collects the flows or asks for the channel name.
 */
package com.elrevel.knopka.vpn

import android.os.SystemClock
import com.elrevel.knopka.ui.state.ActiveChannel
import com.elrevel.knopka.ui.state.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnConnectionState {
    private val _state = MutableStateFlow(ConnectionState.OFF)
    val connectionState: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _activeChannel = MutableStateFlow(ActiveChannel.PRIMARY)
    val activeChannel: StateFlow<ActiveChannel> = _activeChannel.asStateFlow()

    /**
     * Zero means "not up". Any other value is an elapsedRealtime reading, so the time spent in
     * deep sleep still counts toward the connected duration.
     */
    private val _connectedSinceElapsedMs = MutableStateFlow(0L)
    val connectedSinceElapsedMs: StateFlow<Long> = _connectedSinceElapsedMs.asStateFlow()

    internal fun publish(state: ConnectionState) {
        _state.value = state
        when (state) {
            // Only the first ON after an OFF stamps the time. For example, ON at 10000 followed by
            // ON at 12000 keeps 10000.
            ConnectionState.ON ->
                if (_connectedSinceElapsedMs.value == 0L) _connectedSinceElapsedMs.value = SystemClock.elapsedRealtime()
            ConnectionState.OFF -> _connectedSinceElapsedMs.value = 0L
            // CONNECTING leaves the stamp alone, so going ON, then CONNECTING, then ON again keeps
            // the first start time.
            ConnectionState.CONNECTING -> Unit
        }
    }

    /**
     * Maps the service-side VpnChannel onto the UI's ActiveChannel one to one.
     */
    internal fun publishChannel(channel: VpnChannel) {
        _activeChannel.value =
            when (channel) {
                VpnChannel.PRIMARY -> ActiveChannel.PRIMARY
                VpnChannel.SECONDARY -> ActiveChannel.SECONDARY
            }
    }

    internal fun resetChannel() {
        _activeChannel.value = ActiveChannel.PRIMARY
    }

    /** Active channel only while the tunnel is up; null when off or connecting. */
    fun activeChannelName(): String? {
        if (_state.value != ConnectionState.ON) return null
        return when (_activeChannel.value) {
            ActiveChannel.PRIMARY -> "primary"
            ActiveChannel.SECONDARY -> "secondary"
        }
    }
}
