/*
 * User settings for preferred quality, download path and theme, each exposed as a Flow with a
 * suspend setter. The theme is replaced as a whole ThemeConfig.
 */
package com.milanix.musicplayer.domain.repository

import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.ThemeConfig
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    fun getPreferredQuality(): Flow<MusicQuality>
    fun getDownloadPath(): Flow<String>
    fun getThemeConfig(): Flow<ThemeConfig>
    suspend fun setPreferredQuality(quality: MusicQuality)
    suspend fun setDownloadPath(path: String)
    suspend fun updateThemeConfig(config: ThemeConfig)
}
