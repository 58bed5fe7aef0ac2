/*
 * Keeps download settings in a preferences DataStore named download_settings. The path and cover
 * flag are exposed as flows that fall back to defaults when unset, and the source is read once
 * through a suspending call. Setters write through edit, so collectors of the flows receive the
 * new value after each write.
 */
package com.milanix.musicplayer.data.settings

import android.content.Context
import android.os.Environment
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * This top-level delegate lets every access reuse one DataStore instance for the download_settings
 * file.
 */
private val Context.downloadDataStore: DataStore<Preferences> by preferencesDataStore(name = "download_settings")

@Singleton
class DownloadSettingsManager @Inject constructor(
    private val context: Context
) {
    private object Keys {
        val DOWNLOAD_PATH = stringPreferencesKey("download_path")
        val DOWNLOAD_COVER = booleanPreferencesKey("download_cover")
        val DOWNLOAD_SOURCE = stringPreferencesKey("download_source")
    }

    // Emits the stored path, or the public Music directory plus /MickPlayer while none is stored.
    val downloadPath: Flow<String> = context.downloadDataStore.data
        .map { prefs -> prefs[Keys.DOWNLOAD_PATH] ?: getDefaultDownloadPath() }

    // Reads true until a value has been stored.
    val downloadCover: Flow<Boolean> = context.downloadDataStore.data
        .map { prefs -> prefs[Keys.DOWNLOAD_COVER] ?: true }

    /**
     * Plugin id of the source that playlist downloads are fetched from; the built-in backend
     * source until another is stored.
     */
    suspend fun getDownloadSource(): String =
        context.downloadDataStore.data.first()[Keys.DOWNLOAD_SOURCE] ?: "backend_server"

    suspend fun setDownloadPath(path: String) {
        context.downloadDataStore.edit { it[Keys.DOWNLOAD_PATH] = path }
    }

    suspend fun setDownloadCover(enabled: Boolean) {
        context.downloadDataStore.edit { it[Keys.DOWNLOAD_COVER] = enabled }
    }

    companion object {
        /**
         * The path is rebuilt from the public Music directory on each call, including each flow
         * emission that has no stored path.
         */
        fun getDefaultDownloadPath(): String {
            return "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath}/MickPlayer"
        }
    }
}
