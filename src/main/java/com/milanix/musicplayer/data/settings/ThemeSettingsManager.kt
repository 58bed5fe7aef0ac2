/*
 * Persists theme choices in a Preferences DataStore file named "theme_settings" and exposes them
 * as a stream of ThemeConfig. Each setter writes one key in its own edit, and themeConfig maps the
 * store's data, so every finished edit re-emits a full ThemeConfig with the other fields
 * unchanged.
 */
package com.milanix.musicplayer.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.milanix.musicplayer.domain.model.ThemeConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate yields one store per process for this name, and DataStore requires a
 * single instance per file.
 */
private val Context.themeDataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_settings")

@Singleton
class ThemeSettingsManager @Inject constructor(
    private val context: Context
) {
    private object Keys {
        val DARK_MODE = stringPreferencesKey("dark_mode")
        val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
        val PRIMARY_COLOR = stringPreferencesKey("primary_color")
        val COVER_COLOR_THEME = booleanPreferencesKey("cover_color_theme")
    }

    // Missing keys fall back to defaults, so before any setter runs this emits "system", dynamic
    // color on, "#6750A4" and cover color on.
    val themeConfig: Flow<ThemeConfig> = context.themeDataStore.data.map { prefs ->
        ThemeConfig(
            darkMode = prefs[Keys.DARK_MODE] ?: "system",
            useDynamicColor = prefs[Keys.DYNAMIC_COLOR] ?: true,
            primaryColorHex = prefs[Keys.PRIMARY_COLOR] ?: "#6750A4",
            useCoverColorTheme = prefs[Keys.COVER_COLOR_THEME] ?: true
        )
    }

    // The mode string is stored unchecked, as is the hex in setPrimaryColor.
    suspend fun setDarkMode(mode: String) {
        context.themeDataStore.edit { prefs -> prefs[Keys.DARK_MODE] = mode }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        context.themeDataStore.edit { prefs -> prefs[Keys.DYNAMIC_COLOR] = enabled }
    }

    suspend fun setPrimaryColor(hex: String) {
        context.themeDataStore.edit { prefs -> prefs[Keys.PRIMARY_COLOR] = hex }
    }

    suspend fun setUseCoverColorTheme(enabled: Boolean) {
        context.themeDataStore.edit { prefs -> prefs[Keys.COVER_COLOR_THEME] = enabled }
    }
}
