/*
 * Builds the settings screen as one scrolling Compose column with appearance, playback, download,
 * optional account and about sections. Theme, lyric, download path and cover values come from
 * collecting flows on the optional managers, with fixed defaults when a manager is null. Each
 * change is written back by launching a save call in the screen's coroutine scope, so a row shows
 * the new value only once its flow emits again. Quality choices and gapless playback live in
 * remembered local state and are edited through one shared dialog keyed by a string. SettingsItem
 * and SettingsSwitchItem draw every row, and a system folder picker supplies the download path.
 */
package com.milanix.musicplayer.ui.screen.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.data.settings.PlaybackSettingsManager
import com.milanix.musicplayer.data.settings.ThemeSettingsManager
import com.milanix.musicplayer.domain.model.ThemeConfig
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * 设置页：外观 / 播放 / 下载 / 账号 / 关于
 */
@Composable
fun SettingsScreen(
    themeSettingsManager: ThemeSettingsManager? = null,
    playbackSettingsManager: PlaybackSettingsManager? = null,
    downloadSettingsManager: DownloadSettingsManager? = null,
    tokenManager: com.milanix.musicplayer.data.remote.TokenManager? = null,
    apiConfig: com.milanix.musicplayer.data.remote.ApiConfig? = null,
    authApi: com.milanix.musicplayer.data.remote.api.AuthApi? = null
) {
    // This scope is bound to the composition, so save coroutines launched from click handlers are
    // cancelled if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // Captured here because the folder picker result callback runs outside composition and needs
    // the content resolver.
    val context = LocalContext.current

    // 主题设置
    val themeConfig by (themeSettingsManager?.themeConfig ?: flowOf(ThemeConfig()))
        .collectAsState(initial = ThemeConfig())

    // 播放设置
    val lyricEnabled by (playbackSettingsManager?.lyricEnabled ?: flowOf(true))
        .collectAsState(initial = true)
    // Unlike the switches backed by flows, this value is only remembered locally, so it lasts only
    // while this composable stays in composition.
    val gaplessPlayback = remember { mutableStateOf(true) }
    // These strings must equal entries of qualityOptions exactly for the dialog to mark one as
    // selected; "高品 320k" matches the second option.
    val defaultQuality = remember { mutableStateOf("高品 320k") }
    val mobileQuality = remember { mutableStateOf("标准 128k") }

    // 下载设置
    val downloadPath by (downloadSettingsManager?.downloadPath ?: flowOf(DownloadSettingsManager.getDefaultDownloadPath()))
        .collectAsState(initial = DownloadSettingsManager.getDefaultDownloadPath())
    // With no manager, flowOf(true) emits once, so the switch starts on and changes only if the
    // save call somehow feeds back into this flow.
    val downloadCover by (downloadSettingsManager?.downloadCover ?: flowOf(true))
        .collectAsState(initial = true)
    val downloadQuality = remember { mutableStateOf("无损 FLAC") }

    // One host is shared by the folder picker callback, the account section and the Scaffold, so
    // all their messages appear in the same place.
    val snackbarHostState = remember { SnackbarHostState() }

    // The dialog compares options by plain string equality against the three remembered quality
    // values.
    val qualityOptions = listOf("标准 128k", "高品 320k", "无损 FLAC", "Hi-Res", "母带 DSD")
    // Null keeps the dialog closed; the rows set it to "default", "mobile" or "download" to choose
    // which value the dialog edits.
    val showQualityPicker = remember { mutableStateOf<String?>(null) }

    // OpenDocumentTree returns a tree Uri, or null when the user cancels, in which case nothing
    // happens.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        uri?.let {
            // A failure to take the permission skips saving entirely and reports the exception
            // through the snackbar instead.
            try {
                // Taking a persistable read and write grant keeps access to the chosen folder
                // across app restarts, which a stored Uri string needs to stay usable.
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                val path = it.toString()
                scope.launch {
                    saveDownloadPath(downloadSettingsManager, path, snackbarHostState)
                }
            } catch (e: Exception) {
                scope.launch {
                    reportDownloadPathError(snackbarHostState, e)
                }
            }
        }
    }

    val downloadPathDisplay = if (downloadPath.startsWith("content://")) {
        "自定义文件夹"
    } else {
        downloadPath
    }

    Scaffold(
        topBar = { SettingsTopBar() },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // ==================== 外观 ====================
            Text(
                text = "外观",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(vertical = 8.dp)
            )

            // An unknown or missing value falls to the else branch, so it is shown the same as
            // "system".
            val darkModeText = when (themeConfig.darkMode) {
                "on" -> "已开启"
                "off" -> "已关闭"
                else -> "跟随系统"
            }
            // Each tap advances system → on → off → system; any other stored value restarts the
            // cycle at "system".
            SettingsItem(
                icon = Icons.Default.DarkMode,
                title = "深色模式",
                subtitle = darkModeText,
                onClick = {
                    val next = when (themeConfig.darkMode) {
                        "system" -> "on"
                        "on" -> "off"
                        else -> "system"
                    }
                    scope.launch { saveDarkMode(themeSettingsManager, next) }
                }
            )
            // The switch reflects themeConfig, so it flips visually only after the saved value
            // flows back through themeConfig.
            SettingsSwitchItem(
                icon = Icons.Default.Palette,
                title = "Material You 动态取色",
                checked = themeConfig.useDynamicColor,
                onCheckedChange = {
                    scope.launch { saveDynamicColor(themeSettingsManager, it) }
                }
            )
            SettingsSwitchItem(
                icon = Icons.Default.ColorLens,
                title = "封面取色主题",
                checked = themeConfig.useCoverColorTheme,
                onCheckedChange = {
                    scope.launch { saveUseCoverColorTheme(themeSettingsManager, it) }
                }
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // ==================== 播放 ====================
            Text(
                text = "播放",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(vertical = 8.dp)
            )

            // Opens the shared quality dialog in its "default" mode; the chosen value is kept only
            // in local state.
            SettingsItem(
                icon = Icons.Default.HighQuality,
                title = "默认音质",
                subtitle = defaultQuality.value,
                onClick = { showQualityPicker.value = "default" }
            )
            SettingsItem(
                icon = Icons.Default.Wifi,
                title = "移动网络音质",
                subtitle = mobileQuality.value,
                onClick = { showQualityPicker.value = "mobile" }
            )
            // This toggle writes straight to local state with no save call, so it updates
            // immediately.
            SettingsSwitchItem(
                icon = Icons.Default.Speed,
                title = "无缝切歌",
                checked = gaplessPlayback.value,
                onCheckedChange = { gaplessPlayback.value = it }
            )
            // The checked value comes from the manager's flow, or stays true when no playback
            // manager is given.
            SettingsSwitchItem(
                icon = Icons.Default.MusicNote,
                title = "显示歌词",
                checked = lyricEnabled,
                onCheckedChange = {
                    scope.launch { saveLyricEnabled(playbackSettingsManager, it) }
                }
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // ==================== 下载 ====================
            Text(
                text = "下载",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(vertical = 8.dp)
            )

            // Passing null starts the picker with no initial folder; the result is handled by
            // folderPickerLauncher's callback above.
            SettingsItem(
                icon = Icons.Default.Folder,
                title = "下载路径",
                subtitle = downloadPathDisplay,
                onClick = { folderPickerLauncher.launch(null) }
            )
            SettingsItem(
                icon = Icons.Default.HighQuality,
                title = "下载音质",
                subtitle = downloadQuality.value,
                onClick = { showQualityPicker.value = "download" }
            )
            SettingsSwitchItem(
                icon = Icons.Default.Image,
                title = "下载封面",
                checked = downloadCover,
                onCheckedChange = {
                    scope.launch { saveDownloadCover(downloadSettingsManager, it) }
                }
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // ==================== 账号 ====================
            if (tokenManager != null && apiConfig != null && authApi != null) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // The account section appears only when all three remote dependencies are
                // provided; if any is null it is left out.
                AccountSection(
                    tokenManager = tokenManager,
                    apiConfig = apiConfig,
                    authApi = authApi,
                    snackbarHostState = snackbarHostState
                )
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // ==================== 关于 ====================
            Text(
                text = "关于",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(vertical = 8.dp)
            )

            // No onClick is passed, so SettingsItem leaves this row without a clickable modifier.
            SettingsItem(
                icon = Icons.Default.Info,
                title = "版本",
                subtitle = "2.0.0"
            )
            SettingsItem(
                icon = Icons.Default.Person,
                title = "作者",
                subtitle = "qq123456789"
            )
        }
    }

    // ==================== 音质选择对话框 ====================
    showQualityPicker.value?.let { type ->
        AlertDialog(
            onDismissRequest = { showQualityPicker.value = null },
            title = {
                Text(
                    when (type) {
                        "default" -> "默认音质"
                        "mobile" -> "移动网络音质"
                        else -> "下载音质"
                    }
                )
            },
            text = {
                Column {
                    // Every option gets one row, and isSelected picks which remembered value to
                    // compare based on the dialog's key; any key other than "default" or "mobile"
                    // compares against downloadQuality.
                    qualityOptions.forEach { option ->
                        val isSelected = when (type) {
                            "default" -> defaultQuality.value == option
                            "mobile" -> mobileQuality.value == option
                            else -> downloadQuality.value == option
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Only the three keys set by the rows above can reach here, so
                                    // this when needs no else branch.
                                    when (type) {
                                        "default" -> defaultQuality.value = option
                                        "mobile" -> mobileQuality.value = option
                                        "download" -> downloadQuality.value = option
                                    }
                                    // Closing right after a pick means one tap both selects an
                                    // option and dismisses the dialog.
                                    showQualityPicker.value = null
                                }
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // With onClick null the radio button has no click handler of its own;
                            // the whole row's clickable does the selection.
                            RadioButton(selected = isSelected, onClick = null)
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(option)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showQualityPicker.value = null }) {
                    // The confirm button only closes the dialog, because picking a row has already
                    // applied the choice.
                    Text("确定")
                }
            }
        )
    }
}

/**
 * Runs SettingsScreen again on the given composer with the captured arguments; the restart lambda
 * SettingsScreenRestart calls it.
 */
internal fun restartSettingsScreen(
    themeSettingsManager: ThemeSettingsManager?,
    playbackSettingsManager: PlaybackSettingsManager?,
    downloadSettingsManager: DownloadSettingsManager?,
    tokenManager: com.milanix.musicplayer.data.remote.TokenManager?,
    apiConfig: com.milanix.musicplayer.data.remote.ApiConfig?,
    authApi: com.milanix.musicplayer.data.remote.api.AuthApi?,
    changedFlags: Int,
    defaultFlags: Int,
    composer: Composer?,
    force: Int
) {
    // Wrapping the call in a composable lambda lets it be invoked below with an explicit composer
    // and flags.
    val content: @Composable () -> Unit = {
        SettingsScreen(themeSettingsManager, playbackSettingsManager, downloadSettingsManager, tokenManager, apiConfig, authApi)
    }
    // The low bit of changedFlags is always set before the call, so for example 0b100 becomes
    // 0b101.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer?, Int) -> Unit)(composer, changedFlags or 1)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsTopBar() {
    // Only a title is shown; the bar has no navigation or action icons.
    TopAppBar(title = { Text("设置") })
}

@Composable
fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)? = null
) {
    // Rows without a handler get no clickable modifier, so they show no ripple and do not respond
    // to taps.
    val modifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier

    // The subtitle is limited to one line, so a long download path is cut off instead of making
    // the row taller.
    ListItem(
        modifier = modifier,
        headlineContent = { Text(title) },
        supportingContent = {
            Text(subtitle, maxLines = 1)
        },
        leadingContent = {
            Icon(icon, contentDescription = title)
        }
    )
}

@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Tapping the row calls the callback with the inverse of checked, and the Switch calls the
    // same callback, so both routes behave alike; the row holds no state, so it changes only when
    // the caller passes a new checked value.
    ListItem(
        modifier = Modifier.clickable { onCheckedChange(!checked) },
        headlineContent = { Text(title) },
        leadingContent = {
            Icon(icon, contentDescription = title)
        },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    )
}
