package com.milanix.musicplayer.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps a single DataStore per process for this file.
 */
private val Context.downloadDataStore: DataStore<Preferences> by preferencesDataStore(name = "download_settings")
