/*
 * Downloads an APK into one fixed cache file and hands it to the system installer.
 * downloadAndInstall checks the URL and install permission. download then streams the body on the
 * IO dispatcher and posts throttled progress on the main thread. launchInstall opens the file
 * through a FileProvider URI. Errors return as a Result, while cancellation deletes the partial
 * file and is rethrown.
 */
package com.elrevel.knopka.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object AppApkUpdater {

    data class DownloadProgress(
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) {
        /**
         * Null when the length is unknown; otherwise clamped, so 512 of 2048 gives 0.25 and 3000
         * of 2048 gives 1.0.
         */
        val fraction: Float? =
            if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else null
    }

    // If the coroutine is cancelled, delete whatever partial APK we wrote so no
    // half-finished download is left in cacheDir.
    suspend fun downloadAndInstall(
        context: Context,
        url: String,
        onProgress: suspend (DownloadProgress) -> Unit = {},
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            require(url.isNotBlank()) { "Ссылка на APK не задана" }
            // canRequestPackageInstalls exists only from API 26, so older versions skip the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !context.packageManager.canRequestPackageInstalls()
            ) {
                error("Разрешите установку из неизвестных источников")
            }
            val dest = cachedApkFile(context)
            download(url.trim(), dest, onProgress)
            withContext(Dispatchers.Main) {
                // Reports the file length as both done and total, so the fraction ends at 1 even
                // when the server sent no length.
                onProgress(DownloadProgress(dest.length(), dest.length()))
                launchInstall(context, dest)
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            deleteCachedApk(context)
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // Single source of truth for the cached installer location, shared by the download
    // and its cleanup.
    internal fun cachedApkFile(context: Context): File =
        File(context.cacheDir, "knopka-update.apk")

    // Best-effort cleanup of a partially-downloaded APK. Ignore the delete result:
    // a missing file here is already the state we want.
    internal fun deleteCachedApk(context: Context) {
        cachedApkFile(context).delete()
    }

    /**
     * Returns null below API 26, where this per-app settings screen does not exist, so callers
     * must handle a missing intent.
     */
    fun unknownSourcesSettingsIntent(context: Context): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            null
        }
    }

    internal suspend fun download(
        url: String,
        dest: File,
        onProgress: suspend (DownloadProgress) -> Unit,
    ) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 30_000
                readTimeout = 120_000
                setRequestProperty("Accept", "application/vnd.android.package-archive, */*")
            }
            val code = conn.responseCode
            if (code !in 200..299) error("HTTP $code")
            // contentLengthLong is -1 without a length header; coercing to 0 marks the total
            // unknown, which skips the start report and the completion check below.
            val total = conn.contentLengthLong.coerceAtLeast(0L)
            var read = 0L
            var lastReport = 0L
            val buf = ByteArray(8192)
            if (total > 0) {
                withContext(Dispatchers.Main) {
                    onProgress(DownloadProgress(0L, total))
                }
            }
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { out ->
                    while (true) {
                        // Bail out promptly if the enclosing coroutine was cancelled, so the
                        // partial file on disk is the only thing to clean up rather than a
                        // download that keeps running.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        read += n
                        val now = System.currentTimeMillis()
                        // Throttle UI updates to ~10/sec; reaching the known total is always reported.
                        if (total > 0 && read >= total || now - lastReport >= 100L) {
                            lastReport = now
                            withContext(Dispatchers.Main) {
                                onProgress(DownloadProgress(read, total))
                            }
                        }
                    }
                }
            }
            // Rejects a 2xx response with an empty body before it reaches the installer.
            if (!dest.exists() || dest.length() == 0L) error("Пустой файл")
        } finally {
            conn.disconnect()
        }
    }

    internal fun launchInstall(context: Context, apkFile: File) {
        // getUriForFile throws unless a provider with this authority covers cacheDir.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed because context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
