/*
 * Reformats config JSON and injects file-logging settings into it.
 */
package com.elrevel.knopka.data

import org.json.JSONObject

object VpnConfigJson {
    fun normalize(raw: String): String {
        val trimmed = raw.trim()
        require(trimmed.isNotEmpty()) { "JSON пустой" }
        // Pretty-prints with a two-space indent. Malformed text throws.
        return JSONObject(trimmed).toString(2)
    }

    fun normalizeOrEmpty(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        return normalize(trimmed)
    }

    fun withFileLogging(raw: String, errorPath: String, accessPath: String): String {
        return runCatching {
            val root = JSONObject(raw)
            // An existing log object keeps its other keys. Any parse failure returns raw
            // unchanged.
            val log = root.optJSONObject("log") ?: JSONObject()
            log.put("loglevel", "debug")
            log.put("error", errorPath)
            log.put("access", accessPath)
            root.put("log", log)
            root.toString()
        }.getOrDefault(raw)
    }
}
