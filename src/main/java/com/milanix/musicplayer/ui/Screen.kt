/*
 * Defines the closed set of app screens, each pairing a route string, a display title and a
 * composable lambda that draws its icon, so a `when` over Screen can cover every case.
 */
package com.milanix.musicplayer.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

sealed class Screen(
    val route: String,
    val title: String,
    val icon: @Composable () -> Unit
) {
    /**
     * The icon is stored as a lambda, so it is only composed when a caller invokes it.
     */
    data object Download : Screen("download", "下载", { LyricsStoreMonochromeIcon(LyricsStoreIcons.Download) })
    data object Search : Screen("search", "搜索", { LyricsStoreMonochromeIcon(LyricsStoreIcons.Search) })
    data object Playlist : Screen("playlist", "歌单", { LyricsStoreMonochromeIcon(LyricsStoreIcons.Library) })
    data object Settings : Screen("settings", "设置", { LyricsStoreMonochromeIcon(LyricsStoreIcons.Settings) })
    data object Player : Screen("player", "播放", { LyricsStoreMonochromeIcon(LyricsStoreIcons.Player) })
    /**
     * Plugin alone uses KeepIcon, sized to fill its slot and given Color.Unspecified as its tint,
     * instead of the monochrome helper.
     */
    data object Plugin : Screen("plugin", "插件", {
        KeepIcon(
            modifier = Modifier.fillMaxSize(),
            tint = Color.Unspecified
        )
    })
}
