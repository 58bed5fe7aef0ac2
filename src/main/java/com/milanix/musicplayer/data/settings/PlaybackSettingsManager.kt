/*
 * Stores one playback preference, whether lyrics are enabled, in a Preferences DataStore, exposed
 * as a Flow and changed by a suspending setter.
 */
package com.milanix.musicplayer.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one shared DataStore for this file name, so writes from setLyricEnabled are
 * emitted to collectors of lyricEnabled.
 */
private val Context.playbackDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback_settings")

@Singleton
class PlaybackSettingsManager @Inject constructor(
    private val context: Context
) {

    private object Keys {
        val LYRIC_ENABLED = booleanPreferencesKey("lyric_enabled")
    }

    // An unset key reads as true, so lyrics stay on until false is written.
    val lyricEnabled: Flow<Boolean> =
        context.playbackDataStore.data.map { prefs ->
            prefs[Keys.LYRIC_ENABLED] ?: true
        }

    // Suspends until the write is committed.
    suspend fun setLyricEnabled(enabled: Boolean) {
        context.playbackDataStore.edit { prefs ->
            prefs[Keys.LYRIC_ENABLED] = enabled
        }
    }
}
