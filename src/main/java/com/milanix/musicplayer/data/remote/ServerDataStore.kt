/*
 * Gives every Context access to a single shared preferences DataStore saved under the name
 * server_config.
 */
package com.milanix.musicplayer.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.serverDataStore: DataStore<Preferences> by preferencesDataStore(name = "server_config")
