/*
 * Clears stored auth through the token manager, then shows a confirming snackbar, with no network
 * call.
 */
package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import com.milanix.musicplayer.data.remote.TokenManager

internal suspend fun logout(
        tokenManager: TokenManager,
        snackbarHostState: SnackbarHostState,
    ) {
        tokenManager.clear()
        snackbarHostState.showSnackbar("已退出登录")
    }
