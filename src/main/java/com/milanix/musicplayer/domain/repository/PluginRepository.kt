/*
 * Manages source plugins. All plugins and enabled plugins are observed as Flows. Installs come
 * from a URL, a file or a JSON list URL. updatePlugin may return null, and enabling or disabling
 * acts by plugin id.
 */
package com.milanix.musicplayer.domain.repository

import com.milanix.musicplayer.domain.model.PluginInfo
import kotlinx.coroutines.flow.Flow

interface PluginRepository {
    fun getAllPlugins(): Flow<List<PluginInfo>>
    fun getEnabledPlugins(): Flow<List<PluginInfo>>
    suspend fun installFromUrl(url: String): PluginInfo
    suspend fun installFromFile(filePath: String): PluginInfo
    suspend fun installBatchFromJson(jsonUrl: String): List<PluginInfo>
    suspend fun updatePlugin(pluginId: String): PluginInfo?
    suspend fun updateAll(): List<PluginInfo>
    suspend fun uninstall(pluginId: String)
    suspend fun enable(pluginId: String)
    suspend fun disable(pluginId: String)
}
