package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.runtime.Composer

import com.milanix.musicplayer.data.remote.ApiConfig
import com.milanix.musicplayer.data.remote.TokenManager
import com.milanix.musicplayer.data.remote.api.AuthApi
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.data.settings.PlaybackSettingsManager
import com.milanix.musicplayer.data.settings.ThemeSettingsManager

/* Compose helper lambda. */
class SettingsScreenLambda4(
    val themeSettingsManager: ThemeSettingsManager?,
    val playbackSettingsManager: PlaybackSettingsManager?,
    val downloadSettingsManager: DownloadSettingsManager?,
    val tokenManager: TokenManager?,
    val config: ApiConfig?,
    val api: AuthApi?,
    val changedFlags: Int,
    val defaultFlags: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call re-runs settingsScreenContent with the same captured managers and flags. Only the
     * Composer and Int argument differ between calls.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        settingsScreenContent(themeSettingsManager, playbackSettingsManager, downloadSettingsManager, tokenManager, config, api, changedFlags, defaultFlags, p1, p2)
    }
}
