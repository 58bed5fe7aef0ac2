/*
 * Saves the dark-mode value through the theme manager; a null manager does nothing.
 */
package com.milanix.musicplayer.ui.screen.settings

import com.milanix.musicplayer.data.settings.ThemeSettingsManager

internal suspend fun saveDarkMode(manager: ThemeSettingsManager?, next: String) {
    manager?.setDarkMode(next)
}
