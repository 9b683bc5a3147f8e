/*
 * Downloads the APK from the link saved in the store through AppApkUpdater and returns the
 * updater's Result unchanged. A missing link fails early. Other failures become a long toast,
 * except an unknown-sources failure, which goes to the callback instead.
 */
package com.elrevel.knopka.data

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Скачать APK по сохранённой ссылке и открыть установку. */
object AppApkInstall {
    suspend fun run(
        context: Context,
        store: VpnSettingsStore,
        onProgress: suspend (AppApkUpdater.DownloadProgress) -> Unit = {},
        onUnknownSourcesNeeded: () -> Unit = {},
    ): Result<Unit> {
        val url = store.savedApkUrl()
        if (url.isEmpty()) {
            // Toasts are shown on the main thread because run may be resumed on any dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Ссылка на APK не задана", Toast.LENGTH_LONG).show()
            }
            return Result.failure(IllegalStateException("Ссылка на APK не задана"))
        }

        return AppApkUpdater.downloadAndInstall(context, url, onProgress).also { r ->
            r.onFailure { e ->
                val msg = e.message.orEmpty()
                // The unknown-sources case is recognised only by this substring of the message, so
                // the updater's error text has to keep it.
                if (msg.contains("неизвестных источников")) {
                    onUnknownSourcesNeeded()
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            msg.ifBlank { "Не удалось обновить приложение" },
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
    }
}
