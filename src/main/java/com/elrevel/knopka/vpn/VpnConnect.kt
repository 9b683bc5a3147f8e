/*
 * Starts or stops the tunnel from the saved settings snapshot, recording the user's wish before
 * calling the service.
 */
package com.elrevel.knopka.vpn

import android.content.Context
import com.elrevel.knopka.data.VpnSettingsStore

/**
 * Подключение/отключение VPN по последнему сохранённому снимку настроек.
 *
 * Явно пишет [VpnSettingsStore.setUserWantedVpn] и зовёт [KnopkaVpnService.connect] /
 * [KnopkaVpnService.disconnect].
 */
object VpnConnect {
    fun start(
        context: Context,
        store: VpnSettingsStore = VpnSettingsStore(context),
    ) {
        val snap = store.loadSnapshot()
        // Without a primary config, nothing starts and the wish flag stays unchanged.
        if (snap.primaryJson.isBlank()) return
        store.setUserWantedVpn(true)
        // Only the primary config, the tunnel config and the keyword string come from the
        // snapshot; the other two arguments are fixed.
        KnopkaVpnService.connect(
            context,
            snap.primaryJson,
            "",
            snap.tunnelJson,
            snap.allowedAppKeywords,
            false,
        )
    }

    fun stop(
        context: Context,
        store: VpnSettingsStore = VpnSettingsStore(context),
    ) {
        // The wish flag is cleared before the service is asked to disconnect.
        store.setUserWantedVpn(false)
        KnopkaVpnService.disconnect(context)
    }
}
