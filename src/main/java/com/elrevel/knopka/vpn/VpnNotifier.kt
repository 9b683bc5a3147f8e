/*
 * Owns the foreground notification of the given Service, tracked by one flag that records whether
 * startForeground has already been called. showConnecting and showWaitingForNetwork are the only
 * way in: the first call promotes the service, and later calls replace the text of the same
 * notification. sync and dismiss do nothing until one of those has run, so sync alone can never
 * start foreground mode. Every text change rebuilds the whole notification under one fixed ID,
 * with a tap action that opens MainActivity.
 */
package com.elrevel.knopka.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.elrevel.knopka.MainActivity
import com.elrevel.knopka.R
import com.elrevel.knopka.ui.state.ConnectionState

class VpnNotifier(private val service: Service) {

    /**
     * True between the first startForeground and dismiss, and guards sync and update so they never
     * post a notification on their own.
     */
    private var foregroundActive = false

    fun showConnecting() {
        val text = service.getString(R.string.vpn_notification_connecting)
        ensureForeground(text)
    }

    fun showWaitingForNetwork() {
        val text = service.getString(R.string.vpn_notification_waiting_network)
        ensureForeground(text)
    }

    /**
     * ON gets the connected text; CONNECTING and OFF share the two show texts, picked by
     * NetworkChecker.hasInternet, so OFF never gets wording of its own here.
     */
    fun sync(state: ConnectionState) {
        if (!foregroundActive) return
        val text = when (state) {
            ConnectionState.ON -> service.getString(R.string.vpn_notification_text)
            ConnectionState.CONNECTING,
            ConnectionState.OFF,
            -> {
                if (NetworkChecker.hasInternet(service)) {
                    service.getString(R.string.vpn_notification_connecting)
                } else {
                    service.getString(R.string.vpn_notification_waiting_network)
                }
            }
        }
        update(text)
    }

    fun dismiss() {
        if (!foregroundActive) return
        // STOP_FOREGROUND_REMOVE also removes the notification instead of leaving it behind after
        // foreground ends.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        foregroundActive = false
    }

    private fun ensureForeground(contentText: String) {
        if (!foregroundActive) {
            // Only the first call uses startForeground; later calls go through notify with the
            // same NOTIFICATION_ID, which replaces the shown notification.
            service.startForeground(NOTIFICATION_ID, build(contentText))
            foregroundActive = true
        } else {
            update(contentText)
        }
    }

    private fun update(contentText: String) {
        if (!foregroundActive) return
        val manager = service.getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, build(contentText))
    }

    private fun build(contentText: String): Notification {
        // Runs on every build; re-creating a channel with an existing ID does not add a second
        // channel.
        ensureChannel(service)
        // With request code 0 and FLAG_UPDATE_CURRENT, every build reuses one PendingIntent slot
        // instead of piling up new ones.
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val launchIntent = PendingIntent.getActivity(
            service,
            0,
            Intent(service, MainActivity::class.java),
            pendingFlags,
        )
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(service.getString(R.string.vpn_notification_title))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_stat_knopka)
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun ensureChannel(context: Service) {
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.vpn_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    companion object {
        private const val CHANNEL_ID = "knopka_vpn"
        private const val NOTIFICATION_ID = 1
    }
}
