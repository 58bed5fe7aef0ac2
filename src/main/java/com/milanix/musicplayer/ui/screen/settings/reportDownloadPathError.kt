/*
 * Shows a snackbar for a failed download-path change, with the exception's message appended.
 */
package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun reportDownloadPathError(snackbarHostState: SnackbarHostState, e: Exception) {
    snackbarHostState.showSnackbar("设置下载路径失败: ${e.message}")
}
