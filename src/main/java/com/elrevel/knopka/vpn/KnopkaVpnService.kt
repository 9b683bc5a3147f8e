/*
 * Runs the VPN as an Android VpnService and hands connection work to a VpnSession. Intents either
 * connect with config extras, disconnect, or arrive with no known action, as after a sticky
 * restart, and then the saved settings are reloaded from VpnSettingsStore. The companion builds
 * these intents for callers and re-exposes shared state flows from VpnConnectionState.
 */
package com.elrevel.knopka.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.elrevel.knopka.data.VpnSettingsStore
import com.elrevel.knopka.ui.state.ActiveChannel
import com.elrevel.knopka.ui.state.ConnectionState
import kotlinx.coroutines.flow.StateFlow

class KnopkaVpnService : VpnService() {
    private lateinit var session: VpnSession

    override fun onCreate() {
        super.onCreate()
        // XrayCore is initialised before the session is built, so it is ready when the first start
        // command arrives.
        XrayCore.init(applicationContext)
        session =
            VpnSession(this, Handler(Looper.getMainLooper())) {
                stopSelf()
            }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int =
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                session.stop(stopService = true)
                START_NOT_STICKY
            }

            ACTION_CONNECT -> {
                // Missing extras become empty strings, so the blank check below also covers them.
                val primary = intent.getStringExtra(EXTRA_CONFIG).orEmpty()
                val secondary = ""
                val tunnel = intent.getStringExtra(EXTRA_TUNNEL).orEmpty()
                val allowedApps = intent.getStringExtra(EXTRA_ALLOWED_APPS).orEmpty()
                // Without a primary config or tunnel the service stops at once and asks not to be
                // restarted.
                if (tunnel.isBlank() || primary.isBlank()) {
                    stopSelf()
                    START_NOT_STICKY
                } else {
                    session.start(primary, secondary, tunnel, allowedApps, VpnChannel.PRIMARY)
                    // START_STICKY means a restart by the system delivers a null intent, which
                    // lands in the else branch and reloads from the store.
                    START_STICKY
                }
            }

            else -> {
                startFromStore()
            }
        }

    /**
     * Starts only if the user last wanted the VPN on and a config is saved; otherwise the service
     * stops and is not restarted.
     */
    private fun startFromStore(): Int {
        val store = VpnSettingsStore(this)
        if (!store.userWantedVpn() || !store.hasVpnConfig()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val snapshot = store.loadSnapshot()
        val primary = snapshot.primaryJson
        if (primary.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        session.start(primary, "", snapshot.tunnelJson, snapshot.allowedAppKeywords, VpnChannel.PRIMARY)
        return START_STICKY
    }

    /**
     * Called when the user or system withdraws VPN permission; the session is stopped before the
     * superclass handles the revoke.
     */
    override fun onRevoke() {
        session.stop(stopService = true)
        super.onRevoke()
    }

    override fun onDestroy() {
        // Releases the session's resources before the service is torn down.
        session.destroy()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.elrevel.knopka.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.elrevel.knopka.vpn.DISCONNECT"

        const val EXTRA_CONFIG = "config"
        const val EXTRA_SECONDARY_CONFIG = "secondary_config"
        const val EXTRA_TUNNEL = "tunnel"
        const val EXTRA_ALLOWED_APPS = "allowed_apps"
        const val EXTRA_START_ON_SECONDARY = "start_on_secondary"

        /**
         * Read-only views of VpnConnectionState, so the UI can observe without a service instance.
         */
        val connectionState: StateFlow<ConnectionState> = VpnConnectionState.connectionState
        val activeChannel: StateFlow<ActiveChannel> = VpnConnectionState.activeChannel
        val connectedSinceElapsedMs: StateFlow<Long> = VpnConnectionState.connectedSinceElapsedMs

        /**
         * VpnService.prepare returns null when VPN permission is already granted, otherwise an
         * intent to ask the user.
         */
        fun prepareIntent(context: Context): Intent? = prepare(context)

        fun connect(
            context: Context,
            primaryJson: String,
            secondaryJson: String,
            tunnelJson: String,
            allowedAppKeywords: String,
            startOnSecondary: Boolean = false,
        ) {
            val intent =
                Intent(context, KnopkaVpnService::class.java).apply {
                    action = ACTION_CONNECT
                    putExtra(EXTRA_CONFIG, primaryJson)
                    putExtra(EXTRA_SECONDARY_CONFIG, secondaryJson)
                    putExtra(EXTRA_TUNNEL, tunnelJson)
                    putExtra(EXTRA_ALLOWED_APPS, allowedAppKeywords)
                    putExtra(EXTRA_START_ON_SECONDARY, startOnSecondary)
                }
            // Started as a foreground service, so the platform expects it to enter the foreground
            // soon after.
            ContextCompat.startForegroundService(context, intent)
        }

        fun disconnect(context: Context) {
            val intent =
                Intent(context, KnopkaVpnService::class.java).apply {
                    action = ACTION_DISCONNECT
                }
            // A plain startService call suffices here, since this intent only tells the running
            // service to stop.
            context.startService(intent)
        }
    }
}
