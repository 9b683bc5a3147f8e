/*
 * Binds the whole app process to a given Network, or clears that binding, through
 * ConnectivityManager, logging and swallowing any exception so callers get only a Boolean or
 * nothing back.
 */
package com.elrevel.knopka.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

object VpnNetworkBinding {
    private const val TAG = "VpnNetworkBinding"

    fun bind(context: Context, network: Network): Boolean {
        val cm = connectivityManager(context)
        // Returns false both when the platform refuses the binding and when the call throws.
        return runCatching { cm.bindProcessToNetwork(network) }
            .onFailure { Log.w(TAG, "bind failed", it) }
            .getOrDefault(false)
    }

    fun unbind(context: Context) {
        val cm = connectivityManager(context)
        runCatching { cm.bindProcessToNetwork(null) }
            .onFailure { Log.w(TAG, "unbind failed", it) }
    }

    private fun connectivityManager(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
