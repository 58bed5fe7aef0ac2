/*
 * Keeps the server base URL in the server_config preference store and exposes it as a flow that
 * falls back to a built-in default when no URL has been saved.
 */
package com.milanix.musicplayer.data.remote

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * API サーバーアドレスの管理。
 */
@Singleton
class ApiConfig @Inject constructor(
    private val context: Context
) {
    companion object {
        const val DEFAULT_BASE_URL = "http://203.0.113.10:55558"
    }

    /**
     * Emits again whenever the stored preferences change, so collectors see edits made through
     * setBaseUrl.
     */
    val baseUrl: Flow<String> = context.serverDataStore.data.map { prefs ->
        prefs[Keys.BASE_URL] ?: DEFAULT_BASE_URL
    }

    /**
     * Reads one current value instead of collecting the flow.
     */
    suspend fun getBaseUrl(): String = baseUrl.first()

    suspend fun setBaseUrl(url: String) {
        context.serverDataStore.edit { prefs ->
            prefs[Keys.BASE_URL] = url.trimEnd(*charArrayOf())
        }
    }

    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
    }
}
