/*
 * Turns an update manifest JSON into an optional minimum version and an optional APK link. A
 * missing, null or wrongly typed field becomes null rather than an error.
 */
package com.elrevel.knopka.data

import org.json.JSONObject

/** Разбор JSON-манифеста обновления (поля `needUpdate` и `update`). */
object AppUpdateManifest {
    data class Parsed(
        val needUpdate: Int?,
        val apkUrl: String?,
    ) {
        val hasAny: Boolean get() = needUpdate != null || apkUrl != null
    }

    fun parse(body: String): Parsed {
        // Text that is not a JSON object makes the JSONObject constructor throw, and parse lets
        // that exception propagate.
        val root = JSONObject(body.trim())
        return Parsed(
            needUpdate = extractNeedUpdate(root),
            apkUrl = extractString(root, "update"),
        )
    }

    private fun extractString(root: JSONObject, key: String): String? {
        if (!root.has(key) || root.isNull(key)) return null
        val s = root.get(key).let { raw ->
            if (raw !is String) return null
            raw.trim()
        }
        // A value that is blank after trimming counts as absent.
        return s.ifEmpty { null }
    }

    private fun extractNeedUpdate(root: JSONObject): Int? {
        if (!root.has("needUpdate") || root.isNull("needUpdate")) return null
        val raw = root.get("needUpdate")
        // Numbers are truncated and negatives clamp to 0: 7.9 gives 7 and -2 gives 0. The string "
        // 12 " gives 12, while "1.5" gives null.
        return when (raw) {
            is Number -> raw.toInt().coerceAtLeast(0)
            is String -> raw.trim().toIntOrNull()?.coerceAtLeast(0)
            else -> null
        }
    }
}
