/*
 * Registers a new account by sending username, email and password to the auth API. On success it
 * saves the returned token and user through the token manager, so the user is logged in at once.
 * It reports results and handles state the same way as login.
 */
package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.milanix.musicplayer.data.remote.TokenManager
import com.milanix.musicplayer.data.remote.api.AuthApi
import com.milanix.musicplayer.data.remote.dto.RegisterRequest

internal suspend fun register(
        authApi: AuthApi,
        tokenManager: TokenManager,
        snackbarHostState: SnackbarHostState,
        isLoading: MutableState<Boolean>,
        regUser: MutableState<String>,
        regEmail: MutableState<String>,
        regPass: MutableState<String>,
        showRegisterDialog: MutableState<Boolean>,
    ) {
        // The finally block resets this, so a failed or thrown request never leaves the form stuck
        // loading.
        isLoading.value = true
        try {
            val resp = authApi.register(RegisterRequest(regUser.value, regEmail.value, regPass.value))
            if (resp.isSuccessful) {
                val body = resp.body()!!
                tokenManager.saveAuth(body.token, body.user.id, body.user.username)
                snackbarHostState.showSnackbar("注册成功，已自动登录")
                // Runs only after the success snackbar is dismissed, because showSnackbar suspends
                // until then. On a non-2xx code or an exception, the dialog stays open for another
                // try.
                showRegisterDialog.value = false
            } else {
                snackbarHostState.showSnackbar("注册失败: ${resp.code()}")
            }
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("连接失败: ${e.message}")
        } finally {
            isLoading.value = false
        }
    }
