/*
 * Saves the cover-color-theme flag through the theme manager; a null manager does nothing.
 */
package com.milanix.musicplayer.ui.screen.settings

import com.milanix.musicplayer.data.settings.ThemeSettingsManager

internal suspend fun saveUseCoverColorTheme(manager: ThemeSettingsManager?, enabled: Boolean) {
    manager?.setUseCoverColorTheme(enabled)
}
