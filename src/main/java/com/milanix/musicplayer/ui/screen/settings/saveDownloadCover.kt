/*
 * Saves the cover-download flag through the download manager; a null manager does nothing.
 */
package com.milanix.musicplayer.ui.screen.settings

import com.milanix.musicplayer.data.settings.DownloadSettingsManager

internal suspend fun saveDownloadCover(manager: DownloadSettingsManager?, enabled: Boolean) {
    manager?.setDownloadCover(enabled)
}
