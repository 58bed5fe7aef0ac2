/*
 * Saves the lyric flag through the playback manager; a null manager does nothing.
 */
package com.milanix.musicplayer.ui.screen.settings

import com.milanix.musicplayer.data.settings.PlaybackSettingsManager

internal suspend fun saveLyricEnabled(manager: PlaybackSettingsManager?, enabled: Boolean) {
    manager?.setLyricEnabled(enabled)
}
