package com.milanix.musicplayer.data.plugin.manager

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.milanix.musicplayer.data.local.dao.PluginDao
import com.milanix.musicplayer.data.local.entity.PluginEntity
import com.milanix.musicplayer.domain.model.PluginInfo
import com.milanix.musicplayer.domain.model.PluginType
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PluginManager @Inject constructor(
    private val pluginDao: PluginDao,
    private val runtimeManager: PluginRuntimeManager,
    @ApplicationContext private val context: Context,
    private val pluginFileHandler: PluginFileHandler
) {
    /**
     * The directory is created on first use.
     */
    private val pluginDir: File by lazy {
        File(context.filesDir, "plugins").also { it.mkdirs() }
    }

    fun getAllPlugins(): Flow<List<PluginInfo>> =
        pluginDao.getAllPlugins().map { entities -> entities.map { it.toPluginInfo() } }

    fun getEnabledPlugins(): Flow<List<PluginInfo>> =
        pluginDao.getEnabledPlugins().map { enabled -> enabled.map { entity -> entity.toPluginInfo() } }

    suspend fun installFromFile(filePath: String): PluginInfo? = withContext(Dispatchers.IO) {
        try {
            val sourceFile = File(filePath)
            if (!sourceFile.exists() || !sourceFile.isFile) return@withContext null

            val code = sourceFile.readText()
            val detection = detectPluginType(code) ?: return@withContext null
            val (type, metadata) = detection

            val id = generatePluginId(type, metadata)
            val destFile = File(pluginDir, "$id.js")
            // The file is copied before the row is inserted, and overwrite lets a reinstall
            // replace the earlier file under the same id.
            sourceFile.copyTo(destFile, overwrite = true)

            // Display name falls back from platform to name to the file name
            val platform = metadata.str("platform").ifBlank { metadata.str("name") }
            val name = platform.ifBlank { sourceFile.nameWithoutExtension }

            val entity = PluginEntity(
                id = id,
                name = name,
                version = metadata.str("version"),
                author = metadata.str("author"),
                description = metadata.str("description"),
                type = type.name,
                filePath = destFile.absolutePath,
                sourceUrl = "",
                enabled = true
            )
            pluginDao.insert(entity)

            // A load failure returns null here and does not undo the copy or the insert, so the
            // plugin stays installed.
            loadAndCachePlugin(entity)

            entity.toPluginInfo()
        } catch (e: Exception) {
            Log.e("PluginManager", "Install from file failed", e)
            null
        }
    }

    suspend fun installFromFolder(folderPath: String): List<PluginInfo> = withContext(Dispatchers.IO) {
        try {
            val folder = File(folderPath)
            if (!folder.exists() || !folder.isDirectory) return@withContext emptyList()

            val results = mutableListOf<PluginInfo>()
            folder.listFiles { f -> f.isFile && f.extension.equals("js", ignoreCase = true) }
                ?.forEach { jsFile ->
                    try {
                        // installFromFile catches its own errors and returns null, so failed files
                        // are simply left out of the results.
                        val plugin = installFromFile(jsFile.absolutePath)
                        if (plugin != null) results.add(plugin)
                    } catch (e: Exception) {
                        Log.w("PluginManager", "Folder import skip: ${jsFile.name}", e)
                    }
                }
                ?: return@withContext emptyList()
            results
        } catch (e: Exception) {
            Log.e("PluginManager", "Install from folder failed", e)
            emptyList()
        }
    }

    private suspend fun loadAndCachePlugin(entity: PluginEntity): PluginInfo? {
        try {
            val pluginFile = File(entity.filePath)
            if (!pluginFile.exists()) return null
            val code = pluginFile.readText()
            val adapter = when (entity.type) {
                PluginType.MUSIC_FREE.name -> {
                    MusicFreePluginAdapter(entity.id, code)
                        .also { runtimeManager.loadAndCachePlugin(entity.id, entity.type, entity.filePath) }
                }
                else -> {
                    LrcApiPluginAdapter(entity.id, code)
                        .also { runtimeManager.loadLrcApiPlugin(entity.id, code) }
                }
            }
            return entity.toPluginInfo().copy(instance = adapter)
        } catch (_: Exception) { return null }
    }

    /**
     * Extracted MusicFree metadata wins. The LrcApi check runs only when extraction returns null.
     */
    private suspend fun detectPluginType(code: String): Pair<PluginType, JsonObject>? {
        val result = pluginFileHandler.extractMetadata(code)
        if (result != null) {
            return PluginType.MUSIC_FREE to JsonObject().apply {
                addProperty("platform", result.name)
                addProperty("name", result.name)
                addProperty("version", result.version)
                addProperty("author", result.author)
                addProperty("description", result.description)
            }
        }

        // A lyrics function name alone is not enough; the code must also mention localhost:5000.
        val isLrcApi = (code.contains("get_song") || code.contains("get_lyrics"))
                && code.contains("localhost:5000")
        if (isLrcApi) {
            return PluginType.LRCAPI to JsonObject().apply {
                addProperty("platform", "LrcApi Plugin")
                addProperty("name", "LrcApi Plugin")
                addProperty("version", "1.0")
                addProperty("description", "Python lyrics API plugin")
            }
        }

        return null
    }

    /**
     * Ids are deterministic, so reinstalling a plugin with the same platform or name reuses its id
     * and overwrites its file and row. For example, a MUSIC_FREE plugin with platform "My Source!"
     * gets the id "musicfree_my_source".
     */
    private fun generatePluginId(type: PluginType, metadata: JsonObject): String {
        val typePrefix = when (type) {
            PluginType.MUSIC_FREE -> "musicfree"
            PluginType.LRCAPI -> "lrcapi"
        }
        val platform = metadata.str("platform")
        val base = platform.ifBlank { metadata.str("name") }
        // Only lowercase ASCII letters and digits survive. A name with none of them slugs to
        // empty, and then a random 8-character suffix makes every install of it a new plugin.
        val slug = base.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        // The UUID suffix only guards against the bare id "musicfree_" or "lrcapi_".
        return "${typePrefix}_${slug.ifEmpty { UUID.randomUUID().toString().take(8) }}"
    }
}

/**
 * A missing key reads as an empty string, so the LrcApi metadata, which sets no author, stores "".
 */
private fun JsonObject.str(key: String): String = get(key)?.asString ?: ""

private fun PluginEntity.toPluginInfo() = PluginInfo(
    id          = id,
    name        = name,
    version     = version,
    author      = author,
    description = description,
    type        = try {
                     // An unknown stored type string falls back to MUSIC_FREE instead of failing
                     // the whole list.
                     PluginType.valueOf(type)
                  } catch (e: Exception) {
                     PluginType.MUSIC_FREE
                  },
    filePath    = filePath,
    sourceUrl   = sourceUrl,
    enabled     = enabled
)
