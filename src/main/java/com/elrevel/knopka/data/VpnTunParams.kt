/*
 * Builds the settings for a tun interface by merging an Xray JSON config with a tunnel JSON
 * config. resolve parses the Xray root and takes the first inbound whose protocol is "tun". From
 * that inbound's settings it reads the MTU and the IPv4 CIDR, then collects the DNS servers from
 * the root. Routes, session name, metered flag and excluded packages come from KnopkaTunnelConfig,
 * and the keyword string is passed through unchanged. A missing key or a wrong type makes the
 * org.json getters throw, so resolve never returns partial parameters.
 */
package com.elrevel.knopka.data

import org.json.JSONArray
import org.json.JSONObject

data class VpnTunParams(
    val mtu: Int,
    val address: String,
    val prefixLength: Int,
    val dnsServers: List<String>,
    val routes: List<KnopkaTunnelConfig.Route>,
    val sessionName: String,
    val metered: Boolean,
    val excludePackages: List<String>,
    val allowedAppKeywords: String,
) {
    companion object {
        fun resolve(
            xrayJson: String,
            tunnelJson: String,
            appPackage: String,
            allowedAppKeywords: String,
        ): VpnTunParams {
            val xrayRoot = JSONObject(xrayJson)
            val tunInbound = findTunInbound(xrayRoot)
            val tunSettings = tunInbound.getJSONObject("settings")
            val knopka = KnopkaTunnelConfig.fromJson(tunnelJson, appPackage)
            // The first element of the pair from parseCidr becomes the address and the second
            // becomes the prefix length.
            val cidr = parseCidr(tunSettings.getString("inet4_address"))

            return VpnTunParams(
                mtu = tunSettings.getInt("MTU"),
                address = cidr.first,
                prefixLength = cidr.second,
                dnsServers = parseDnsServers(xrayRoot),
                routes = knopka.routes,
                sessionName = knopka.sessionName,
                metered = knopka.metered,
                excludePackages = knopka.excludePackages,
                allowedAppKeywords = allowedAppKeywords,
            )
        }

        /**
         * Only the first match is returned, so any later tun inbounds are ignored. An empty or
         * unmatched inbounds array reaches error(), which throws IllegalStateException.
         */
        private fun findTunInbound(root: JSONObject): JSONObject {
            val inbounds: JSONArray = root.getJSONArray("inbounds")
            for (index in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(index)
                if (inbound.getString("protocol") == "tun") {
                    return inbound
                }
            }
            error("Missing tun inbound in VPN config")
        }

        // DNS entries may be plain strings or objects carrying an "address" field.
        private fun parseDnsServers(root: JSONObject): List<String> {
            val servers = root.getJSONObject("dns").getJSONArray("servers")
            // An entry that is neither a string nor an object, such as a number, is kept through
            // toString.
            return List(servers.length()) { index ->
                when (val server = servers.get(index)) {
                    is String -> server
                    is JSONObject -> server.getString("address")
                    else -> server.toString()
                }
            }
        }
    }
}
