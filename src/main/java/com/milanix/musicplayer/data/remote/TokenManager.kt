/*
 * Persists login credentials in a Preferences DataStore named auth: a flow of the username for
 * observers, a one-shot token read, a single-edit save of token, user id and username, and a clear
 * for logout.
 */
package com.milanix.musicplayer.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate, so the process holds a single DataStore for this file; a second active
 * instance for the same name fails at runtime.
 */
private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")

/**
 * 登录凭证：token、用户 ID、用户名。未登录时均为 null。
 */
@Singleton
class TokenManager @Inject constructor(
    private val context: Context
) {
    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = stringPreferencesKey("user_id")
        val USERNAME = stringPreferencesKey("username")
    }

    // Emits on every change to the store, null when signed out or after clear.
    val username: Flow<String?> = context.authDataStore.data.map { prefs -> prefs[Keys.USERNAME] }

    // Reads the current value once; null until saveAuth has run.
    suspend fun getToken(): String? = context.authDataStore.data.first()[Keys.TOKEN]

    suspend fun saveAuth(token: String, userId: String, username: String) {
        // All three keys change in one edit, so readers never see a token without its user.
        context.authDataStore.edit { prefs ->
            prefs[Keys.TOKEN] = token
            prefs[Keys.USER_ID] = userId
            prefs[Keys.USERNAME] = username
        }
    }

    suspend fun clear() {
        // Removes every key in the auth store.
        context.authDataStore.edit { prefs -> prefs.clear() }
    }
}
