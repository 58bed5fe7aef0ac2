/*
 * Holds the settings screen's theme, playback and download managers, token manager, API config,
 * auth API and two Int flags, all nullable except the flags. It acts as a (Composer?, Int) -> Unit
 * function that hands everything to restartSettingsScreen.
 */
package com.milanix.musicplayer.ui.screen.settings

import androidx.compose.runtime.Composer

import com.milanix.musicplayer.data.remote.ApiConfig
import com.milanix.musicplayer.data.remote.TokenManager
import com.milanix.musicplayer.data.remote.api.AuthApi
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.data.settings.PlaybackSettingsManager
import com.milanix.musicplayer.data.settings.ThemeSettingsManager

/* Compose helper lambda. */
class SettingsScreenRestart(
    val themeSettingsManager: ThemeSettingsManager?,
    val playbackSettingsManager: PlaybackSettingsManager?,
    val downloadSettingsManager: DownloadSettingsManager?,
    val tokenManager: TokenManager?,
    val apiConfig: ApiConfig?,
    val authApi: AuthApi?,
    val changedFlags: Int,
    val defaultFlags: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call runs restartSettingsScreen with the same captured managers and flags. Only the
     * Composer and Int argument differ between calls.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // The argument order follows restartSettingsScreen's parameters: the eight captured values
        // first, then the composer and the Int given to invoke.
        restartSettingsScreen(themeSettingsManager, playbackSettingsManager, downloadSettingsManager, tokenManager, apiConfig, authApi, changedFlags, defaultFlags, composer, force)
    }
}
