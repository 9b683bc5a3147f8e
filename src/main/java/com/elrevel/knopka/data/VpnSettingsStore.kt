/*
 * Keeps VPN configs, the update schedule, an app id and app-update state in one private
 * SharedPreferences file, and merges in configs fetched from a server. loadSnapshot reads every
 * setting into one VpnSettingsSnapshot, filling defaults, and each save method writes and then
 * returns a fresh snapshot. fetchAndUpdateConfigs runs under a mutex shared by all instances. It
 * fetches and parses a bundle, applies the VPN fields and the two minute settings, stores the APK
 * URL and need-update code, and then decides whether to force an update. That decision depends on
 * onAppVersionLaunched having recorded the running version code and on acknowledgeNeedUpdate
 * having recorded the acknowledged need value.
 */
package com.elrevel.knopka.data

import android.content.Context
import android.content.SharedPreferences
import com.elrevel.knopka.vpn.VpnConnectionState
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every instance opens the same preferences file, so separate instances share one state.
 */
class VpnSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to defaults: an interval of 15, empty app keywords and JSON, the
     * default tunnel JSON and 30 for prefer-primary. Only prefer-primary is clamped on read, so a
     * stored -5 reads as 0.
     */
    fun loadSnapshot(): VpnSettingsSnapshot =
        VpnSettingsSnapshot(
            updateUrl = readUpdateUrl(),
            updateIntervalMinutes = prefs.getInt(KEY_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL_MIN),
            allowedAppKeywords = prefs.getString(KEY_ALLOWED_APPS, null).orEmpty(),
            primaryJson = readJsonOrEmpty(KEY_JSON_PRIMARY),
            secondaryJson = readJsonOrEmpty(KEY_JSON_SECONDARY),
            tunnelJson = prefs.getString(KEY_TUNNEL, null) ?: DefaultKnopkaTunnelConfig.JSON,
            preferPrimaryAfterSecondaryMin = prefs.getInt(
                KEY_PREFER_PRIMARY_AFTER_SECONDARY_MIN,
                DEFAULT_PREFER_PRIMARY_AFTER_SECONDARY_MIN,
            ).coerceAtLeast(0),
        )

    /**
     * Builds a full snapshot on each call, so both stored JSON strings are normalized every time.
     */
    fun hasVpnConfig(): Boolean = loadSnapshot().hasVpnConfig

    fun userWantedVpn(): Boolean = prefs.getBoolean(KEY_USER_WANTED_VPN, false)

    fun setUserWantedVpn(wanted: Boolean) {
        // commit writes synchronously, so a read right after this sees the new value.
        prefs.edit().putBoolean(KEY_USER_WANTED_VPN, wanted).commit()
    }

    fun savedApkUrl(): String = prefs.getString(KEY_APK_URL, null)?.trim().orEmpty()

    /**
     * Returns null when the key is absent or the stored value is 0 or less; a stored 0 gives null,
     * not 0.
     */
    fun savedNeedUpdate(): Int? =
        prefs.takeIf { it.contains(KEY_LAST_NEED_UPDATE) }
            ?.getInt(KEY_LAST_NEED_UPDATE, 0)
            ?.takeIf { it > 0 }

    /**
     * Synchronized on the instance, so two threads calling this on one store cannot each generate
     * and store a different UUID. A blank stored id is treated as missing and replaced.
     */
    @Synchronized
    fun appId(): String {
        val existing = prefs.getString(KEY_APP_ID, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_APP_ID, id).commit()
        return id
    }

    /**
     * Any exception from normalizeOrEmpty, or a failed commit, becomes Result.failure. Left at its
     * default, updateUrl is the currently effective URL, so an empty or legacy stored URL is
     * rewritten as DEFAULT_UPDATE_URL.
     */
    fun saveConfigs(
        primaryJsonRaw: String,
        secondaryJsonRaw: String,
        allowedAppKeywords: String,
        updateIntervalMinutes: Int,
        updateUrl: String = readUpdateUrl(),
    ): Result<VpnSettingsSnapshot> =
        runCatching {
            val primary = VpnConfigJson.normalizeOrEmpty(primaryJsonRaw)
            val secondary = VpnConfigJson.normalizeOrEmpty(secondaryJsonRaw)
            // check throws IllegalStateException when commit returns false, and runCatching turns
            // that into a failure.
            check(
                prefs.edit()
                    .putString(KEY_JSON_PRIMARY, primary)
                    .putString(KEY_JSON_SECONDARY, secondary)
                    .putString(KEY_ALLOWED_APPS, allowedAppKeywords.trim())
                    .putInt(KEY_UPDATE_INTERVAL, updateIntervalMinutes.coerceAtLeast(0))
                    .putString(KEY_UPDATE_URL, normalizeUpdateUrl(updateUrl))
                    .commit(),
            ) { "Не удалось сохранить настройки" }
            loadSnapshot()
        }

    fun saveUpdateSchedule(updateUrl: String, updateIntervalMinutes: Int): VpnSettingsSnapshot {
        // The commit result is ignored, so the returned snapshot is the only way to see what was
        // actually stored.
        prefs.edit()
            .putString(KEY_UPDATE_URL, normalizeUpdateUrl(updateUrl))
            .putInt(KEY_UPDATE_INTERVAL, updateIntervalMinutes.coerceAtLeast(0))
            .commit()
        return loadSnapshot()
    }

    /**
     * Единая загрузка конфига с сервера: сравнение с сохранёнными значениями и запись.
     * @param clearWhenEmpty очищать сохранённые конфиги, если ответ сервера их не содержит.
     */
    suspend fun fetchAndUpdateConfigs(
        updateUrl: String,
        clearWhenEmpty: Boolean = true,
    ): ConfigFetchResult {
        // withLock is inline, so the early returns below leave the whole method and still release
        // the lock.
        return fetchMutex.withLock {
        // Snapshot taken before any write and used as the baseline for every change check below.
        val before = loadSnapshot()
        val baseUrl = normalizeUpdateUrl(updateUrl)
        // A network or fetch failure, or a null body, ends the run as failed before anything is
        // written.
        val jsonBody = VpnConfigFetcher.fetch(
            url = baseUrl,
            appId = appId(),
            channel = VpnConnectionState.activeChannelName(),
        ).getOrNull() ?: return ConfigFetchResult.failed()
        val parsed =
            runCatching { VpnConfigBundle.parse(jsonBody) }.getOrNull()
                ?: return ConfigFetchResult.failed()
        // A bundle without VPN fields clears the stored configs only when clearWhenEmpty is true;
        // otherwise VPN settings are left as they are.
        val vpnOutcome =
            if (!parsed.hasAny) {
                if (clearWhenEmpty) clearVpnConfigsIfPresent(before) else ConfigUpdateOutcome.UNCHANGED
            } else {
                applyFetchedVpnFields(before, parsed)
                    .getOrElse { return ConfigFetchResult.failed() }
            }
        if (vpnOutcome == ConfigUpdateOutcome.FAILED) {
            return ConfigFetchResult.failed()
        }
        // The value is saved even when it is unchanged; only the comparison with the snapshot
        // marks a change.
        val autoChannelChanged =
            parsed.preferPrimaryAfterSecondaryMin?.let { minutes ->
                val changed = minutes != before.preferPrimaryAfterSecondaryMin
                savePreferPrimaryAfterSecondaryMin(minutes)
                changed
            } ?: false
        val intervalChanged =
            parsed.updateIntervalMin?.let { minutes ->
                val changed = minutes != before.updateIntervalMinutes
                saveUpdateIntervalMin(minutes)
                changed
            } ?: false
        // Runs before resolveAppUpdateFromBundle. SharedPreferences.apply updates the in-memory
        // values at once, so the fallback to savedApkUrl there already sees this bundle's URL.
        saveApkUrlFromBundle(parsed)
        val appDecision = resolveAppUpdateFromBundle(parsed)
        // A VPN update always wins. An unchanged VPN result still reports UPDATED when either
        // minute setting changed.
        val outcome =
            when (vpnOutcome) {
                ConfigUpdateOutcome.UPDATED -> ConfigUpdateOutcome.UPDATED
                ConfigUpdateOutcome.UNCHANGED ->
                    if (autoChannelChanged || intervalChanged) ConfigUpdateOutcome.UPDATED
                    else ConfigUpdateOutcome.UNCHANGED
                ConfigUpdateOutcome.FAILED -> ConfigUpdateOutcome.FAILED
            }
        return ConfigFetchResult(outcome, appDecision.forceUpdate)
    }
    }

    /**
     * Each field is set from the bundle when present, emptied when its clear flag is set, and
     * otherwise kept from before. Normalization or commit errors come back as a failure.
     */
    private fun applyFetchedVpnFields(
        before: VpnSettingsSnapshot,
        bundle: VpnConfigBundle.Parsed,
    ): Result<ConfigUpdateOutcome> =
        runCatching {
            val primary =
                when {
                    bundle.primary != null -> VpnConfigJson.normalize(bundle.primary)
                    bundle.clearPrimary -> ""
                    else -> before.primaryJson
                }
            // Запасной канал при получении с сервера всегда очищается.
            val secondary = ""
            val apps =
                when {
                    bundle.apps != null -> bundle.apps.trim()
                    bundle.clearApps -> ""
                    else -> before.allowedAppKeywords
                }
            check(
                prefs.edit()
                    .putString(KEY_JSON_PRIMARY, primary)
                    .putString(KEY_JSON_SECONDARY, secondary)
                    .putString(KEY_ALLOWED_APPS, apps)
                    .commit(),
            ) { "Не удалось сохранить настройки" }
            // Example: primary and apps unchanged, but a secondary config was stored before; it is
            // now emptied, so the result is UPDATED.
            if (
                primary == before.primaryJson &&
                secondary == before.secondaryJson &&
                apps == before.allowedAppKeywords
            ) {
                ConfigUpdateOutcome.UNCHANGED
            } else {
                ConfigUpdateOutcome.UPDATED
            }
        }

    /**
     * Writes nothing and reports UNCHANGED when there is no config and no app keyword list. After
     * the keys are removed, loadSnapshot reads them as empty strings.
     */
    private fun clearVpnConfigsIfPresent(before: VpnSettingsSnapshot): ConfigUpdateOutcome {
        if (!before.hasVpnConfig && before.allowedAppKeywords.isEmpty()) {
            return ConfigUpdateOutcome.UNCHANGED
        }
        val committed =
            prefs.edit()
                .remove(KEY_JSON_PRIMARY)
                .remove(KEY_JSON_SECONDARY)
                .remove(KEY_ALLOWED_APPS)
                .commit()
        return if (committed) ConfigUpdateOutcome.UPDATED else ConfigUpdateOutcome.FAILED
    }

    private fun resolveAppUpdateFromBundle(bundle: VpnConfigBundle.Parsed): AppUpdateLaunchDecision =
        resolveAppUpdateCheck(appUpdateCheckFromBundle(bundle))

    /**
     * A bundle without app-update data gives Unavailable, which carries no need value, so no
     * update is forced.
     */
    private fun appUpdateCheckFromBundle(bundle: VpnConfigBundle.Parsed): AppUpdateCheck =
        if (!bundle.hasAppUpdate) AppUpdateCheck.Unavailable
        else AppUpdateCheck(
            available = true,
            needUpdate = bundle.needUpdate,
            apkUrl = bundle.apkUrl,
        )

    /**
     * No force when need is null, 0 or less, or unavailable. If the running version already
     * reaches need, need is acknowledged. The first need ever seen is also only acknowledged: with
     * version 5 launched, need 7 and no ack key, ack becomes 7 and nothing is forced. Later calls
     * defer to requiresForceUpdate with the ack and launched codes.
     */
    private fun resolveAppUpdateCheck(check: AppUpdateCheck): AppUpdateLaunchDecision {
        val need = check.needUpdate ?: return AppUpdateLaunchDecision(false, check)
        if (!check.available || need <= 0) return AppUpdateLaunchDecision(false, check)
        val lastLaunched = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        if (lastLaunched >= need) {
            acknowledgeNeedUpdate(need)
            return AppUpdateLaunchDecision(false, check)
        }
        if (!prefs.contains(KEY_ACKED_NEED_UPDATE)) {
            acknowledgeNeedUpdate(need)
            return AppUpdateLaunchDecision(false, check)
        }
        val acked = prefs.getInt(KEY_ACKED_NEED_UPDATE, 0)
        // A blank APK URL in the bundle falls back to the stored one; if both are blank, the URL
        // is null.
        val normalizedCheck =
            check.copy(
                apkUrl =
                    check.apkUrl
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: savedApkUrl().takeIf { it.isNotEmpty() },
            )
        return AppUpdateLaunchDecision(
            forceUpdate = normalizedCheck.requiresForceUpdate(acked, lastLaunched),
            check = normalizedCheck,
        )
    }

    /** Цикл обновления уже начат конфигом — ждём установки и перезапуска. */
    fun pendingForceUpdate(): Boolean {
        // Returns false until a positive need was stored and some need was acknowledged. It then
        // applies the same requiresForceUpdate rule to the stored values.
        val need = prefs.getInt(KEY_LAST_NEED_UPDATE, 0)
        if (need <= 0 || !prefs.contains(KEY_ACKED_NEED_UPDATE)) return false
        val lastLaunched = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        val acked = prefs.getInt(KEY_ACKED_NEED_UPDATE, 0)
        return AppUpdateCheck(
            available = true,
            needUpdate = need,
            apkUrl = savedApkUrl().takeIf { it.isNotBlank() },
        ).requiresForceUpdate(acked, lastLaunched)
    }

    /** Показать «Обновить», даже если [pendingForceUpdate] ещё не взведён. */
    fun hasApkUpdateAvailable(): Boolean {
        // Ignores acknowledgement. With stored need 8, version 7 launched and a saved APK URL,
        // this gives true.
        val need = prefs.getInt(KEY_LAST_NEED_UPDATE, 0)
        if (need <= 0) return false
        val lastLaunched = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        return need > lastLaunched && savedApkUrl().isNotEmpty()
    }

    fun acknowledgeNeedUpdate(needUpdate: Int) {
        // Negative values are stored as 0.
        prefs.edit().putInt(KEY_ACKED_NEED_UPDATE, needUpdate.coerceAtLeast(0)).commit()
    }

    fun onAppVersionLaunched(versionCode: Int) {
        // Version codes below 1 are recorded as 1, and a write happens only when the value
        // differs.
        val launched = versionCode.coerceAtLeast(1)
        if (prefs.getInt(KEY_LAST_VERSION_CODE, 0) != launched) {
            prefs.edit().putInt(KEY_LAST_VERSION_CODE, launched).commit()
        }
    }

    private fun saveApkUrlFromBundle(bundle: VpnConfigBundle.Parsed) {
        // A missing or blank APK URL removes the key. A null needUpdate leaves the stored need
        // alone, while 0 or less removes it. apply writes to disk in the background.
        prefs.edit().apply {
            bundle.apkUrl?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { putString(KEY_APK_URL, it) }
                ?: remove(KEY_APK_URL)
            bundle.needUpdate?.let { n ->
                if (n > 0) putInt(KEY_LAST_NEED_UPDATE, n) else remove(KEY_LAST_NEED_UPDATE)
            }
            apply()
        }
    }

    private fun readUpdateUrl(): String {
        val stored = prefs.getString(KEY_UPDATE_URL, null)?.trim().orEmpty()
        // An empty stored URL and the legacy URL both resolve to DEFAULT_UPDATE_URL.
        if (stored.isEmpty() || stored == LEGACY_PHONE_UPDATE_URL) return DEFAULT_UPDATE_URL
        return normalizeUpdateUrl(stored)
    }

    private fun savePreferPrimaryAfterSecondaryMin(minutes: Int) {
        // Negative minutes are stored as 0, and apply writes to disk in the background.
        prefs.edit().putInt(KEY_PREFER_PRIMARY_AFTER_SECONDARY_MIN, minutes.coerceAtLeast(0)).apply()
    }

    private fun saveUpdateIntervalMin(minutes: Int) {
        prefs.edit().putInt(KEY_UPDATE_INTERVAL, minutes.coerceAtLeast(0)).apply()
    }

    private fun readJsonOrEmpty(key: String): String {
        val raw = prefs.getString(key, null)?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        // If normalization throws, the trimmed raw text is returned, so a malformed stored config
        // still loads instead of failing the snapshot.
        return runCatching { VpnConfigJson.normalize(raw) }.getOrDefault(raw)
    }

    companion object {
        private const val PREFS_NAME = "knopka_vpn_settings"
        /**
         * Held in the companion, so fetches from different store instances never overlap.
         */
        private val fetchMutex = Mutex()
        private const val KEY_JSON_PRIMARY = "vless_json"
        private const val KEY_JSON_SECONDARY = "vless_json_secondary"
        private const val KEY_ALLOWED_APPS = "allowed_app_keywords"
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_UPDATE_INTERVAL = "update_interval_min"
        private const val KEY_PREFER_PRIMARY_AFTER_SECONDARY_MIN = "prefer_primary_after_secondary_min"
        private const val KEY_USER_WANTED_VPN = "user_wanted_vpn"
        private const val KEY_APK_URL = "apk_url"
        private const val KEY_LAST_VERSION_CODE = "last_version_code"
        private const val KEY_LAST_NEED_UPDATE = "last_need_update"
        private const val KEY_ACKED_NEED_UPDATE = "acked_need_update"
        private const val KEY_APP_ID = "ai"
        private const val KEY_TUNNEL = "tunnel_json"
        const val UPDATE_LINK_SCHEME = "knopka"
        const val DEFAULT_UPDATE_URL = "https://updates.vpn-host.example/update-tv"
        private const val LEGACY_PHONE_UPDATE_URL = "https://updates.vpn-host.example/update"
        const val DEFAULT_UPDATE_INTERVAL_MIN = 15
        const val DEFAULT_PREFER_PRIMARY_AFTER_SECONDARY_MIN = 30

        fun normalizeUpdateUrl(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return DEFAULT_UPDATE_URL
            // Ссылка вида knopka://... превращается в https://...
            return "^$UPDATE_LINK_SCHEME:/+".toRegex(RegexOption.IGNORE_CASE)
                .replace(trimmed, "https://")
        }
    }
}
