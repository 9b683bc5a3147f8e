/*
 * Turns a semicolon-separated keyword string into the package names a VPN builder should allow,
 * where an empty list means a full tunnel. Keywords are trimmed and blanks are dropped, so "", ";"
 * and " ; " all mean a full tunnel. resolveAllowedPackages reads the installed packages and passes
 * them to filterPackages, which does a case-insensitive substring match.
 */
package com.elrevel.knopka.vpn

import android.content.Context
import android.content.pm.PackageManager

/**
 * `;`-разделённые подстроки, `";"` — полный туннель.
 * Сопоставление по простому `contains` (без glob, без учёта регистра).
 */
object VpnAppRouter {
    /**
     * Example: " vk; ;tele " gives ["vk", "tele"].
     */
    fun parseKeywords(raw: String): List<String> =
        raw.split(';').map { it.trim() }.filter { it.isNotEmpty() }

    fun isFullTunnel(keywords: String): Boolean = parseKeywords(keywords).isEmpty()

    fun matches(packageName: String, keywords: List<String>): Boolean {
        // An empty keyword list matches no package.
        if (keywords.isEmpty()) return false
        return keywords.any { packageName.contains(it, ignoreCase = true) }
    }

    /**
     * Список `package` для [android.net.VpnService.Builder.addAllowedApplication], либо пустой —
     * полный туннель.
     */
    fun resolveAllowedPackages(
        context: Context,
        keywords: String,
        excludePackages: List<String> = emptyList(),
    ): List<String> {
        val keys = parseKeywords(keywords)
        // A full tunnel returns early without querying PackageManager.
        if (keys.isEmpty()) return emptyList()
        // Keywords that match no installed package also yield an empty list.
        return filterPackages(
            installedPackages = context.packageManager
                .getInstalledPackages(PackageManager.MATCH_ALL)
                .map { it.packageName },
            keywords = keys,
            excludePackages = excludePackages,
        )
    }

    /** Чистый метод — удобно тестировать без [Context]. */
    fun filterPackages(
        installedPackages: List<String>,
        keywords: List<String>,
        excludePackages: List<String> = emptyList(),
    ): List<String> {
        if (keywords.isEmpty()) return emptyList()
        // Exclusions win over matches, and sorting gives a stable order. Example: installed [b.vk,
        // a.vk, c.x], keywords [vk] and exclude [b.vk] give [a.vk].
        val exclude = excludePackages.toSet()
        return installedPackages
            .filter { it !in exclude && matches(it, keywords) }
            .sorted()
    }
}
