/*
 * Renders the account part of the settings screen: a server-address row, then either the signed-in
 * user with a sign-out row or sign-in and register rows, chosen by whether the username flow holds
 * a name. Each row only flips a remembered Boolean, and the matching AlertDialog is composed while
 * that flag is true. Dialog inputs live in remembered string states. Confirming launches a
 * coroutine in the composition's scope that calls apiConfig.setBaseUrl, login or register, and the
 * sign-out row calls logout the same way. The signed-in rows switch by themselves once the
 * username flow emits a new value.
 */
package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.milanix.musicplayer.data.remote.ApiConfig
import com.milanix.musicplayer.data.remote.TokenManager
import com.milanix.musicplayer.data.remote.api.AuthApi
import kotlinx.coroutines.launch

/**
 * 账号：服务器地址、注册、登录、退出登录
 */
@Composable
fun AccountSection(
    tokenManager: TokenManager,
    apiConfig: ApiConfig,
    authApi: AuthApi,
    snackbarHostState: SnackbarHostState
) {
    // Coroutines launched here are cancelled when this section leaves the composition, which ends
    // any save, login or register call still running.
    val scope = rememberCoroutineScope()
    // Until the flow delivers its first value, the row shows ApiConfig.DEFAULT_BASE_URL, so the
    // first frame can differ from a saved address.
    val baseUrl by apiConfig.baseUrl.collectAsState(initial = ApiConfig.DEFAULT_BASE_URL)
    // A null start value means the first frame shows the sign-in and register rows, even for a
    // signed-in user, until the flow emits.
    val username by tokenManager.username.collectAsState(initial = null)

    // Plain remember keeps these across recompositions. The login and register helpers receive the
    // MutableState holders themselves, not their values, so they read and write the same state the
    // dialogs show.
    val isLoading = remember { mutableStateOf(false) }
    val showServerDialog = remember { mutableStateOf(false) }
    val serverInput = remember { mutableStateOf("") }
    val showLoginDialog = remember { mutableStateOf(false) }
    val loginUser = remember { mutableStateOf("") }
    val loginPass = remember { mutableStateOf("") }
    val showRegisterDialog = remember { mutableStateOf(false) }
    val regUser = remember { mutableStateOf("") }
    val regEmail = remember { mutableStateOf("") }
    val regPass = remember { mutableStateOf("") }

    Text(
        text = "账号",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(vertical = 8.dp)
    )

    // The edit field is seeded from the current address on each opening, so text that was typed
    // and then cancelled earlier is discarded.
    SettingsItem(
        icon = Icons.Default.Dns,
        title = "服务器地址",
        subtitle = baseUrl,
        onClick = {
            serverInput.value = baseUrl
            showServerDialog.value = true
        }
    )

    // Copied to a local because a delegated property cannot be smart-cast; the copy lets the
    // branch below use user as a non-null String.
    val user = username
    if (user != null) {
        SettingsItem(
            icon = Icons.Default.AccountCircle,
            title = "当前用户",
            subtitle = user
        )
        SettingsItem(
            icon = Icons.AutoMirrored.Filled.Logout,
            title = "退出登录",
            subtitle = user,
            onClick = { scope.launch { logout(tokenManager, snackbarHostState) } }
        )
    } else {
        SettingsItem(
            icon = Icons.AutoMirrored.Filled.Login,
            title = "登录",
            subtitle = "未登录",
            onClick = { showLoginDialog.value = true }
        )
        SettingsItem(
            icon = Icons.Default.PersonAdd,
            title = "注册",
            subtitle = "创建新账号",
            onClick = { showRegisterDialog.value = true }
        )
    }

    if (showServerDialog.value) {
        AlertDialog(
            onDismissRequest = { showServerDialog.value = false },
            title = { Text("服务器地址") },
            text = {
                OutlinedTextField(
                    value = serverInput.value,
                    onValueChange = { serverInput.value = it },
                    singleLine = true,
                    label = { Text("服务器地址") }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showServerDialog.value = false
                    scope.launch {
                        // The dialog is already closed when this runs, and the snackbar appears
                        // only after setBaseUrl has returned.
                        apiConfig.setBaseUrl(serverInput.value)
                        snackbarHostState.showSnackbar("服务器地址已更新")
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showServerDialog.value = false }) { Text("取消") }
            }
        )
    }

    if (showLoginDialog.value) {
        AlertDialog(
            onDismissRequest = { showLoginDialog.value = false },
            title = { Text("登录") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = loginUser.value,
                        onValueChange = { loginUser.value = it },
                        singleLine = true,
                        label = { Text("用户名") }
                    )
                    OutlinedTextField(
                        value = loginPass.value,
                        onValueChange = { loginPass.value = it },
                        singleLine = true,
                        label = { Text("密码") },
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isLoading.value,
                    onClick = {
                        scope.launch {
                            // The dialog is not closed here. It stays shown until showLoginDialog
                            // is set to false, and login receives that state as an argument.
                            login(authApi, tokenManager, snackbarHostState, isLoading, loginUser, loginPass, showLoginDialog)
                        }
                    }
                ) { Text("登录") }
            },
            dismissButton = {
                TextButton(onClick = { showLoginDialog.value = false }) { Text("取消") }
            }
        )
    }

    if (showRegisterDialog.value) {
        AlertDialog(
            onDismissRequest = { showRegisterDialog.value = false },
            title = { Text("注册") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = regUser.value,
                        onValueChange = { regUser.value = it },
                        singleLine = true,
                        label = { Text("用户名") }
                    )
                    OutlinedTextField(
                        value = regEmail.value,
                        onValueChange = { regEmail.value = it },
                        singleLine = true,
                        label = { Text("邮箱") }
                    )
                    OutlinedTextField(
                        value = regPass.value,
                        onValueChange = { regPass.value = it },
                        singleLine = true,
                        label = { Text("密码") },
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isLoading.value,
                    onClick = {
                        scope.launch {
                            // Same pattern as login, with the three register fields. Because
                            // isLoading is shared, it disables both confirm buttons at once.
                            register(authApi, tokenManager, snackbarHostState, isLoading, regUser, regEmail, regPass, showRegisterDialog)
                        }
                    }
                ) { Text("注册") }
            },
            dismissButton = {
                TextButton(onClick = { showRegisterDialog.value = false }) { Text("取消") }
            }
        )
    }
}
