/*
 * Turns a JSON object into a tunnel description: CIDR route strings become Route values, and
 * excluded package names are trimmed, with the @self marker replaced by the caller's package. A
 * missing key or a wrong type makes the org.json getters throw JSONException.
 */
package com.elrevel.knopka.data

import org.json.JSONObject

data class KnopkaTunnelConfig(
    val routes: List<Route>,
    val sessionName: String,
    val metered: Boolean,
    val excludePackages: List<String>
) {
    data class Route(
        val address: String,
        val prefixLength: Int
    )

    companion object {
        fun fromJson(json: String, appPackage: String): KnopkaTunnelConfig {
            val root = JSONObject(json)
            // Every entry goes through parseCidr, so one malformed route aborts the whole parse
            // rather than being skipped.
            val routes = root.getJSONArray("routes").let { array ->
                List(array.length()) { index -> parseCidr(array.getString(index)) }
                    .map { (address, prefixLength) -> Route(address, prefixLength) }
            }
            val sessionName = root.getString("sessionName")
            val metered = root.getBoolean("metered")
            val excludeArray = root.getJSONArray("excludePackages")
            // "@self" stands for the app's own package name
            val excludePackages = List(excludeArray.length()) { index -> excludeArray.getString(index) }
                .map { packageName ->
                    val trimmed = packageName.trim()
                    if (trimmed == "@self") appPackage else trimmed
                }
            return KnopkaTunnelConfig(routes, sessionName, metered, excludePackages)
        }
    }
}

fun parseCidr(raw: String): Pair<String, Int> {
    val trimmed = raw.trim()
    val slash = trimmed.indexOf('/')
    val address = trimmed.substring(0, slash)
    val prefixLength = trimmed.substring(slash + 1).toInt()
    return address to prefixLength
}
