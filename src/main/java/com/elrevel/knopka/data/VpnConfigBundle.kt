/*
 * Parses a JSON body into three config slots (primary, secondary, apps), two optional minute
 * settings and app-update fields. The slots go through extractConfig, which tells an absent key
 * apart from an explicit clear. The integers go through extractOptionalInt. needUpdate and apkUrl
 * come from AppUpdateManifest.parse run over the same body.
 */
package com.elrevel.knopka.data

import org.json.JSONObject

object VpnConfigBundle {
    private data class ConfigField(
        val value: String?,
        val clear: Boolean
    )

    /**
     * hasAny ignores the clear flags, so a body that only clears slots reports hasAny as false.
     */
    data class Parsed(
        val primary: String?,
        val secondary: String?,
        val apps: String?,
        val clearPrimary: Boolean = false,
        val clearSecondary: Boolean = false,
        val clearApps: Boolean = false,
        val preferPrimaryAfterSecondaryMin: Int? = null,
        val updateIntervalMin: Int? = null,
        val needUpdate: Int? = null,
        val apkUrl: String? = null
    ) {
        val hasAny: Boolean
            get() = primary != null || secondary != null || apps != null

        val hasAppUpdate: Boolean
            get() = needUpdate != null || apkUrl != null
    }

    fun parse(body: String): Parsed {
        // Malformed JSON or a non-object root throws here, so parse never returns a partial
        // result.
        val root = JSONObject(body.trim())
        val manifest = AppUpdateManifest.parse(body)
        val primary = extractConfig(root, "primary")
        val secondary = extractConfig(root, "secondary")
        val apps = extractConfig(root, "apps")
        return Parsed(
            primary = primary.value,
            secondary = secondary.value,
            apps = apps.value,
            clearPrimary = primary.clear,
            clearSecondary = secondary.clear,
            clearApps = apps.clear,
            preferPrimaryAfterSecondaryMin = extractOptionalInt(root, "preferPrimaryAfterSecondaryMin"),
            updateIntervalMin = extractOptionalInt(root, "updateIntervalMin"),
            needUpdate = manifest.needUpdate,
            apkUrl = manifest.apkUrl
        )
    }

    // A missing key leaves the config untouched; null, empty or unsupported values mark it for clearing.
    private fun extractConfig(root: JSONObject, key: String): ConfigField {
        if (!root.has(key)) return ConfigField(value = null, clear = false)
        if (root.isNull(key)) return ConfigField(value = null, clear = true)
        return when (val value = root.get(key)) {
            is JSONObject -> {
                if (value.length() == 0) {
                    ConfigField(value = null, clear = true)
                } else {
                    // The value is stored as compact re-serialized JSON text, not in its original
                    // formatting.
                    ConfigField(value = value.toString(), clear = false)
                }
            }
            is String -> {
                val trimmed = value.trim()
                if (trimmed.isEmpty()) {
                    ConfigField(value = null, clear = true)
                } else {
                    ConfigField(value = trimmed, clear = false)
                }
            }
            else -> ConfigField(value = null, clear = true)
        }
    }

    private fun extractOptionalInt(root: JSONObject, key: String): Int? {
        if (!root.has(key) || root.isNull(key)) return null
        // A number such as 12.7 truncates to 12, and the string " 30 " trims to 30. Any other
        // string or type gives null, the same as a missing key.
        val raw = when (val value = root.get(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull() ?: return null
            else -> return null
        }
        // A negative value such as -5 becomes 0.
        return raw.coerceAtLeast(0)
    }
}
