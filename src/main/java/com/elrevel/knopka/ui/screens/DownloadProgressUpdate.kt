/*
 * Puts each APK download progress report into Compose state, so the UI reading it recomposes with
 * the latest value.
 */
package com.elrevel.knopka.ui.screens

import androidx.compose.runtime.MutableState

import com.elrevel.knopka.data.AppApkUpdater

internal fun onDownloadProgress(
    progress: AppApkUpdater.DownloadProgress,
    downloadProgress: MutableState<AppApkUpdater.DownloadProgress?>,
) {
    downloadProgress.value = progress
}
