/*
 * Saves the new download path, then shows a confirmation snackbar, which appears even when the
 * manager is null.
 */
package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.material3.SnackbarHostState

import com.milanix.musicplayer.data.settings.DownloadSettingsManager

internal suspend fun saveDownloadPath(manager: DownloadSettingsManager?, path: String, snackbarHostState: SnackbarHostState) {
    manager?.setDownloadPath(path)
    snackbarHostState.showSnackbar("下载路径已更改")
}
