/*
 * Logs in by sending the entered username and password to the auth API. On a 2xx response it saves
 * the returned token, user id and username through the token manager. Loading state and dialog
 * visibility are Compose states owned by the caller.
 */
package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.milanix.musicplayer.data.remote.TokenManager
import com.milanix.musicplayer.data.remote.api.AuthApi
import com.milanix.musicplayer.data.remote.dto.LoginRequest

internal suspend fun login(
        authApi: AuthApi,
        tokenManager: TokenManager,
        snackbarHostState: SnackbarHostState,
        isLoading: MutableState<Boolean>,
        loginUser: MutableState<String>,
        loginPass: MutableState<String>,
        showLoginDialog: MutableState<Boolean>,
    ) {
        // Cleared in finally, so loading ends after success, an HTTP error or a thrown exception
        // alike.
        isLoading.value = true
        try {
            val resp = authApi.login(LoginRequest(loginUser.value, loginPass.value))
            if (resp.isSuccessful) {
                val body = resp.body()!!
                tokenManager.saveAuth(body.token, body.user.id, body.user.username)
                snackbarHostState.showSnackbar("登录成功")
                // showSnackbar suspends until the snackbar is dismissed, so the dialog closes and
                // loading ends only after that.
                showLoginDialog.value = false
            } else {
                snackbarHostState.showSnackbar("登录失败: ${resp.code()}")
            }
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("连接失败: ${e.message}")
        } finally {
            isLoading.value = false
        }
    }
