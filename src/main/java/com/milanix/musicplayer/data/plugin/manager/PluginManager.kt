/*
 * Installs, stores and loads JavaScript music plugins, and turns each enabled one into an
 * IPluginSource adapter picked by scanning the script text. Installing from a file, folder, URL or
 * JSON list copies the script to "<id>.js" under the plugins directory, inserts a PluginEntity
 * through PluginDao, then loads it. Loaded adapters sit in a concurrent map keyed by row id, and
 * every load runs under one mutex. getSource and getAllSources read that map first and fall back
 * to the database. The built-in backend source stays outside the map, and initialize loads enabled
 * plugins at startup and hands the LX manager to it.
 */
package com.milanix.musicplayer.data.plugin.manager

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.milanix.musicplayer.data.local.dao.PluginDao
import com.milanix.musicplayer.data.local.entity.PluginEntity
import com.milanix.musicplayer.data.plugin.engine.JsEngine
import com.milanix.musicplayer.data.plugin.lx.LxPluginManager
import com.milanix.musicplayer.data.plugin.lx.LxPluginSourceAdapter
import com.milanix.musicplayer.data.plugin.lx.LxRuntimeOptions
import com.milanix.musicplayer.data.plugin.lx.RealQuickJsBridge
import com.milanix.musicplayer.data.plugin.protocol.GenericJsAdapter
import com.milanix.musicplayer.data.plugin.protocol.IPluginSource
import com.milanix.musicplayer.data.plugin.protocol.LkunAdapter
import com.milanix.musicplayer.data.plugin.protocol.LxMusicAdapter
import com.milanix.musicplayer.data.plugin.protocol.MusicFreeAdapter
import com.milanix.musicplayer.data.remote.BackendMusicSource
import com.milanix.musicplayer.domain.model.PluginInfo
import com.milanix.musicplayer.domain.model.PluginType
import com.milanix.musicplayer.domain.model.SearchResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plugin lifecycle and routing engine.
 */
@Singleton
class PluginManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val jsEngine: JsEngine,
    internal val pluginDao: PluginDao,
    private val httpClient: OkHttpClient,
    private val gson: Gson,
    private val backendMusicSource: BackendMusicSource
) {
    /**
     * Keyed by PluginEntity.id, not by the adapter's own pluginId. Only loadAndCachePlugin writes
     * it, and a reload of the same id replaces the entry. disable and uninstall remove entries.
     */
    private val loadedSources = ConcurrentHashMap<String, IPluginSource>()
    /**
     * kotlinx Mutex is not reentrant, so code holding it in loadAndCachePlugin must not call
     * loadAndCachePlugin again.
     */
    private val loadMutex = Mutex()

    /** JS 插件引擎管理器（懒初始化） */
    val lxPluginManager: LxPluginManager by lazy {
        // It is built on first access and shared by every LxPluginSourceAdapter.
        // loadAllEnabledPlugins and initialize also assign it to backendMusicSource.
        LxPluginManager(
            quickJsFactory = { RealQuickJsBridge() },
            client = httpClient
        )
    }

    /**
     * It is created on first access. Installers write "<id>.js" here, so two plugins that get the
     * same generated id share one file and the later one overwrites it.
     */
    internal val pluginDir: File by lazy {
        File(context.filesDir, "plugins").also { it.mkdirs() }
    }

    // ==================== Query ====================

    val allPlugins: Flow<List<PluginInfo>> =
        pluginDao.getAll().map { entities -> entities.map { it.toPluginInfo() } }

    /**
     * It re-emits whenever the DAO's enabled query emits, and maps each row with toPluginInfo.
     */
    val enabledPlugins: Flow<List<PluginInfo>> =
        pluginDao.getEnabled().map { entities -> entities.map { it.toPluginInfo() } }

    suspend fun getSource(pluginId: String): IPluginSource? {
        // Resolve legacy builtin_ IDs to the backend source
        val id = when {
            // Both the backend id and any id starting with "builtin_" resolve to the backend. For
            // example, "builtin_x" returns backendMusicSource without touching the cache or the
            // database.
            pluginId == backendMusicSource.pluginId -> backendMusicSource.pluginId
            pluginId.startsWith("builtin_") -> backendMusicSource.pluginId // migrate old ID
            else -> pluginId
        }

        // BackendMusicSource is built-in
        if (id == backendMusicSource.pluginId) return backendMusicSource

        // A cached source is returned without reading the database. disable() and uninstall()
        // remove the cache entry so that this check does not return a stale source. Songs carry
        // the source's own pluginId, which differs from the plugin's row id the cache is keyed by.
        loadedSources[id]?.let { return it }
        // This linear scan over cached adapters matches the adapter's own pluginId, for callers
        // holding that id instead of the row id.
        loadedSources.values.firstOrNull { it.pluginId == id }?.let { return it }
        // If the plugin is not cached, a missing or disabled row yields null. Otherwise it is
        // loaded now, and that load can still return null on failure.
        val entity = pluginDao.getById(id) ?: return null
        if (!entity.enabled) return null
        return loadAndCachePlugin(entity)
    }

    suspend fun getAllSources(): List<IPluginSource> {
        // Plugins are bulk-loaded only when the cache is completely empty. After one plugin has
        // been cached through getSource, other enabled plugins are not loaded here.
        if (loadedSources.isEmpty()) loadAllEnabledPlugins()
        val sources = mutableListOf<IPluginSource>()
        // Built-in backend source is always first
        if (backendMusicSource.isAvailable()) {
            // The backend comes first when available. The cached adapters follow in
            // ConcurrentHashMap iteration order, which is not defined.
            sources.add(backendMusicSource)
        }
        sources.addAll(loadedSources.values)
        return sources
    }

    private suspend fun loadAllEnabledPlugins() {
        withContext(Dispatchers.IO) {
            val enabledEntities = pluginDao.getEnabledList()
            for (entity in enabledEntities) {
                // Already cached ids are skipped so their adapters and LX runtimes are not
                // rebuilt.
                if (loadedSources.containsKey(entity.id)) continue
                try {
                    // loadAndCachePlugin catches its own exceptions and returns null. This try
                    // keeps any exception that still escapes from stopping the remaining plugins.
                    loadAndCachePlugin(entity)
                } catch (e: Exception) {
                    Log.w("PluginManager", "Skip loading ${entity.id}: ${e.message}")
                }
            }

            // The manager is assigned only when none is set. initialize assigns it again
            // unconditionally after this returns.
            if (backendMusicSource.lxPluginManager == null) {
                backendMusicSource.lxPluginManager = lxPluginManager
                Log.d("PluginManager", "Injected lxPluginManager into BackendMusicSource (lazy)")
            }
        }
    }

    // ==================== Install / Uninstall ====================

    suspend fun installFromFile(filePath: String): PluginInfo? =
        withContext(Dispatchers.IO) { installFromFileWork(filePath, this@PluginManager) }

    suspend fun installFromUrl(url: String): PluginInfo? =
        withContext(Dispatchers.IO) {
            try {
                // A null result means the request threw or had no body. The whole install then
                // returns null.
                val jsCode = downloadText(url) ?: return@withContext null
                // The list is downloaded a second time by installBatchFromJson. Every entry in it
                // is installed, but only the first PluginInfo is returned.
                if (url.endsWith(".json")) return@withContext installBatchFromJson(url).firstOrNull()
                val (type, meta) = detectPluginType(jsCode) ?: return@withContext null
                // The id depends only on type and name, so reinstalling the same plugin reuses its
                // id and overwrites its file.
                val id = generatePluginId(type, meta)
                val file = File(pluginDir, "$id.js")
                file.writeText(jsCode)
                val entity = PluginEntity(
                    id = id,
                    name = meta.str("platform").ifBlank { meta.str("name") },
                    version = meta.str("version"),
                    author = meta.str("author"),
                    description = meta.str("description"),
                    type = type.name,
                    filePath = file.absolutePath,
                    sourceUrl = url,
                    enabled = true
                )
                pluginDao.insert(entity)
                // A failed load is ignored here, and the row's info is still returned.
                loadAndCachePlugin(entity)
                entity.toPluginInfo()
            } catch (e: Exception) {
                Log.e("PluginManager", "Install from URL failed", e)
                null
            }
        }

    /**
     * This expects a JSON array of objects, each with a "url" and an optional "name".
     */
    suspend fun installBatchFromJson(jsonUrl: String): List<PluginInfo> =
        withContext(Dispatchers.IO) {
            try {
                val jsonText = downloadText(jsonUrl) ?: return@withContext emptyList()
                val plugins = gson.fromJson(jsonText, JsonArray::class.java)
                val results = mutableListOf<PluginInfo>()
                for (elem in plugins) {
                    try {
                        val obj = elem.asJsonObject
                        // Entries without "url" are skipped, as are entries whose download fails.
                        val url = obj.get("url")?.asString ?: continue
                        val jsCode = downloadText(url) ?: continue
                        val (type, meta) = detectPluginType(jsCode) ?: continue
                        val id = generatePluginId(type, meta)
                        val file = File(pluginDir, "$id.js")
                        file.writeText(jsCode)
                        // Unlike the single-URL install, the listed "name" comes first, then
                        // metadata "platform", without falling back to metadata "name".
                        val entity = PluginEntity(
                            id = id,
                            name = obj.get("name")?.asString ?: meta.str("platform"),
                            version = meta.str("version"),
                            author = meta.str("author"),
                            description = meta.str("description"),
                            type = type.name,
                            filePath = file.absolutePath,
                            sourceUrl = url,
                            enabled = true
                        )
                        pluginDao.insert(entity)
                        loadAndCachePlugin(entity)
                        results.add(entity.toPluginInfo())
                    } catch (_: Exception) {}
                }
                results
            } catch (e: Exception) {
                // Malformed JSON or a top-level value that is not an array yields an empty list.
                emptyList()
            }
        }

    suspend fun uninstall(pluginId: String) {
        // The cache entry, and the LX runtime behind it, is removed even when there is no
        // database row for this ID.
        (loadedSources.remove(pluginId) as? LxPluginSourceAdapter)?.let { lxPluginManager.removePlugin(it.lxPluginId) }
        val entity = pluginDao.getById(pluginId) ?: return
        // The script file is deleted before the row, and the delete's result is ignored.
        File(entity.filePath).delete()
        pluginDao.deleteById(pluginId)
    }

    /**
     * A missing row makes this a no-op. Otherwise the enabled copy is both saved and loaded, which
     * replaces any cached adapter for the id.
     */
    suspend fun enable(pluginId: String) {
        val entity = pluginDao.getById(pluginId) ?: return
        pluginDao.update(entity.copy(enabled = true))
        loadAndCachePlugin(entity.copy(enabled = true))
    }

    suspend fun disable(pluginId: String) {
        (loadedSources.remove(pluginId) as? LxPluginSourceAdapter)?.let { lxPluginManager.removePlugin(it.lxPluginId) }
        // The cache entry is dropped before the row is read, so the plugin stops resolving even
        // when no row exists.
        val entity = pluginDao.getById(pluginId) ?: return
        pluginDao.update(entity.copy(enabled = false))
    }

    // ==================== Update ====================

    suspend fun updatePlugin(pluginId: String): PluginInfo? {
        val entity = pluginDao.getById(pluginId) ?: return null
        // File and folder installs store an empty sourceUrl, so they cannot be updated this way.
        if (entity.sourceUrl.isBlank()) return null
        // The id is regenerated from the fresh metadata. If the plugin's name changed, a new row
        // is created and the old one remains.
        return installFromUrl(entity.sourceUrl)
    }

    // ==================== Private Helpers ====================

    /** Returns Pair(PluginType, metaData) — meta is a JsonObject (never null). */
    internal suspend fun detectPluginType(jsCode: String): Pair<PluginType, JsonObject>? {
        // A null from the engine becomes an empty object. Every branch returns a pair, so this
        // never returns null.
        val meta: JsonObject = jsEngine.loadPlugin(jsCode) ?: JsonObject()
        return when {
            // Order decides ties. A module.exports script with both getMediaSource and getUrl is
            // MUSIC_FREE, and one with getUrl and "lx.on" is LKUN because the LX check comes
            // later.
            jsCode.contains("module.exports") &&
                    (jsCode.contains("getMediaSource") ||
                     jsCode.contains("supportedSearchType")) -> PluginType.MUSIC_FREE to meta

            jsCode.contains("module.exports") &&
                    jsCode.contains("getUrl") -> PluginType.LKUN to meta

            isLxMusicPlugin(jsCode) -> PluginType.LX_MUSIC to meta

            // This branch and else both give GENERIC.
            jsCode.contains("module.exports") -> PluginType.GENERIC to meta

            else -> PluginType.GENERIC to meta
        }
    }

    internal suspend fun loadAndCachePlugin(entity: PluginEntity): IPluginSource? = loadMutex.withLock {
        try {
            val file = File(entity.filePath)
            // A missing file returns null without touching any existing cache entry for the id.
            if (!file.exists()) {
                Log.w("PluginManager", "Plugin file missing: ${entity.filePath}")
                return null
            }
            val jsCode = file.readText()
            // An engine exception or null is treated as empty metadata rather than failing the
            // load.
            val meta = try { jsEngine.loadPlugin(jsCode) } catch (_: Exception) { null } ?: JsonObject()
            // An unrecognised stored type string loads as GENERIC.
            var type = try {
                PluginType.valueOf(entity.type)
            } catch (_: Exception) {
                PluginType.GENERIC
            }

            // 重新检测：如果存储类型是 GENERIC 但代码实际是 LX 插件，用正确的类型
            if (type == PluginType.GENERIC && isLxMusicPlugin(jsCode)) {
                // Only the in-memory type changes. The stored row keeps GENERIC, so this
                // re-detection runs on every load.
                type = PluginType.LX_MUSIC
                Log.d("PluginManager", "Re-detected ${entity.id} as LX_MUSIC")
            }

            // 确保 meta 包含 name/version/author 等字段
            meta.ensureField("name", entity.name)
            // ensureField only fills blank or missing keys, so the script's own values win. For
            // example, blank script metadata with entity name "Foo" sets both name and platform to
            // "Foo".
            meta.ensureField("platform", entity.name)
            meta.ensureField("version", entity.version.ifBlank { "1.0.0" })
            meta.ensureField("author", entity.author.ifBlank { "unknown" })
            meta.ensureField("description", entity.description.ifBlank { entity.name.ifBlank { "Music Plugin" } })
            meta.ensureField("homepage", entity.sourceUrl.ifBlank { "https://github.com" })
            // When sourceUrl is blank, srcUrl stays absent, because ensureField ignores blank
            // values.
            meta.ensureField("srcUrl", entity.sourceUrl)
            Log.d("PluginManager", "Final meta for ${entity.id}: $meta")

            val source: IPluginSource = when (type) {
                PluginType.LX_MUSIC -> {
                    // 使用 QuickJS 加载插件
                    val options = LxRuntimeOptions(
                        callTimeoutMs = 10_000L
                    )
                    // A failed Result becomes null, which selects the WebView fallback below.
                    val lxPluginEntry = lxPluginManager.loadPluginFromScript(jsCode, entity.filePath, options).getOrNull()

                    // A loaded but uninitialized entry also falls back.
                    if (lxPluginEntry != null && lxPluginEntry.initialized) {
                        // QuickJS 加载成功，使用正确的适配器
                        Log.d("PluginManager", "LX plugin loaded via QuickJS: id=${lxPluginEntry.id.take(12)}, sources=${lxPluginEntry.sources}")
                        LxPluginSourceAdapter(
                            lxManager = lxPluginManager,
                            lxPluginId = lxPluginEntry.id,
                            entry = lxPluginEntry
                        )
                    } else {
                        // QuickJS 加载失败，回退到 WebView 适配器
                        Log.w("PluginManager", "LX plugin QuickJS load failed, falling back to WebView")
                        LxMusicAdapter(jsEngine, jsCode, meta, gson)
                    }
                }
                PluginType.MUSIC_FREE -> MusicFreeAdapter(jsEngine, jsCode, meta, gson)
                PluginType.LKUN -> LkunAdapter(jsEngine, jsCode, meta, gson)
                PluginType.GENERIC -> GenericJsAdapter(jsEngine, jsCode, meta, gson)
            }
            // Only successful loads reach the cache. Any earlier return or exception leaves it
            // unchanged.
            loadedSources[entity.id] = source
            Log.d("PluginManager", "Loaded plugin: ${entity.id} (${type.name})")
            source
        } catch (e: Exception) {
            // Any exception, including one thrown while filling metadata, is logged and reported
            // as null.
            Log.e("PluginManager", "Load plugin failed: ${entity.id}", e)
            null
        }
    }

    /** Set field if missing or blank */
    private fun JsonObject.ensureField(key: String, value: String) {
        // With Gson, asString on a nested object or array throws. That exception surfaces in
        // loadAndCachePlugin's catch as a load failure.
        val current = this.get(key)?.asString
        if ((current.isNullOrBlank()) && value.isNotBlank()) {
            addProperty(key, value)
        }
    }

    /** 通过代码特征识别 LX 插件 */
    private fun isLxMusicPlugin(jsCode: String): Boolean {
        // This is a plain substring search, so matches inside comments or string literals also
        // count. The bare "EVENT_NAMES" test already covers "lx.EVENT_NAMES".
        return jsCode.contains("musicapi") ||
                jsCode.contains("getMusicUrl") ||
                jsCode.contains("globalThis.lx") ||
                jsCode.contains("lx.on") ||
                jsCode.contains("lx.EVENT_NAMES") ||
                jsCode.contains("EVENT_NAMES") ||
                jsCode.contains("currentScriptInfo") ||
                jsCode.contains("初始化失败")
    }

    /**
     * For example, MUSIC_FREE with platform "My Source-1" lowercases to "my source-1", cleans to
     * "my_source_1" and gives "mf_my_source_1". Each non-ASCII character becomes "_", so two
     * different two-character Chinese names both give "lx___".
     */
    internal fun generatePluginId(type: PluginType, meta: JsonObject): String {
        val prefix = when (type) {
            PluginType.LX_MUSIC -> "lx"
            PluginType.MUSIC_FREE -> "mf"
            PluginType.LKUN -> "lkun"
            PluginType.GENERIC -> "gen"
        }
        val nameRaw = (meta.str("platform").ifBlank { meta.str("name") }).ifBlank { "unknown" }
        val nameClean = nameRaw.lowercase().replace(Regex("[^a-z0-9_]"), "_")
        return "${prefix}_${nameClean}"
    }

    private fun downloadText(url: String): String? {
        return try {
            val request = Request.Builder().url(url).build()
            // This is a blocking call, and every shown caller runs it on Dispatchers.IO.
            val response = httpClient.newCall(request).execute()
            response.body?.string()
        } catch (e: Exception) {
            // Any exception, such as a malformed URL or a network error, yields null.
            null
        }
    }
    // ==================== Folder Install ====================

    suspend fun installFromFolder(folderPath: String): List<PluginInfo> =
        withContext(Dispatchers.IO) { installFromFolderWork(folderPath, this@PluginManager) }

    // ==================== Build-in Backends ====================

    suspend fun getBackendPlatforms(): List<Pair<String, String>> =
        backendMusicSource.getBackendSources()

    /**
     * This delegates directly to the backend source with the chosen platform id.
     */
    suspend fun searchBackendPlatform(keyword: String, page: Int, platformId: String): SearchResult =
        backendMusicSource.searchPlatform(keyword, page, platformId)

    // ==================== 初始化 ====================

    /**
     * 应用启动时的完整初始化。
     */
    suspend fun initialize() {
        withContext(Dispatchers.IO) {
            // This also fills any missing lxPluginManager. The next line overwrites it
            // unconditionally.
            loadAllEnabledPlugins()
            // 注入引擎到 BackendMusicSource
            backendMusicSource.lxPluginManager = lxPluginManager
        }
    }
}

/**
 * The work of PluginManager.installFromFile, which runs it on the IO dispatcher.
 */
internal suspend fun installFromFileWork(filePath: String, manager: PluginManager): PluginInfo? = with(manager) {
    // Running with(manager) gives access to the manager's internal members, such as pluginDao and
    // pluginDir.
    try {
        val sourceFile = File(filePath)
        // A missing path or a directory returns null.
        if (!sourceFile.exists() || !sourceFile.isFile) return null

        val code = sourceFile.readText()
        val (type, metadata) = detectPluginType(code) ?: return null

        val id = generatePluginId(type, metadata)
        val destFile = File(pluginDir, "$id.js")
        // overwrite = true lets a reinstall replace the earlier copy under the same id.
        sourceFile.copyTo(destFile, overwrite = true)

        // Display name falls back from platform to name to the file name
        val platform = metadata.str("platform").ifBlank { metadata.str("name") }
        // For example, with no platform or name in the metadata, "/sdcard/foo.js" is named "foo".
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
        // The empty sourceUrl means updatePlugin returns null for this plugin.
        pluginDao.insert(entity)

        // The load result is ignored, so the row's info is returned even if loading failed.
        loadAndCachePlugin(entity)

        entity.toPluginInfo()
    } catch (e: Exception) {
        Log.e("PluginManager", "Install from file failed", e)
        null
    }
}

/**
 * The work of PluginManager.installFromFolder, which runs it on the IO dispatcher.
 */
internal suspend fun installFromFolderWork(folderPath: String, manager: PluginManager): List<PluginInfo> = with(manager) {
    // Each file goes through installFromFile separately. Two files with the same generated id end
    // in one row and file, yet both can appear in the results.
    try {
        val folder = File(folderPath)
        if (!folder.exists() || !folder.isDirectory) return emptyList()

        val results = mutableListOf<PluginInfo>()
        // The listing is not recursive and accepts only files with a "js" extension in any letter
        // case. A null listing returns an empty list.
        folder.listFiles { f -> f.isFile && f.extension.equals("js", ignoreCase = true) }
            ?.forEach { jsFile ->
                try {
                    val plugin = installFromFile(jsFile.absolutePath)
                    if (plugin != null) results.add(plugin)
                } catch (e: Exception) {
                    Log.w("PluginManager", "Folder import skip: ${jsFile.name}", e)
                }
            }
            ?: return emptyList()
        // Failed files are left out, so results may be shorter than the number of .js files.
        results
    } catch (e: Exception) {
        Log.e("PluginManager", "Install from folder failed", e)
        emptyList()
    }
}

/**
 * A missing key reads as an empty string.
 */
private fun JsonObject.str(key: String): String = get(key)?.asString ?: ""

/**
 * An unrecognised stored type shows as MUSIC_FREE here, while loadAndCachePlugin loads that same
 * row as GENERIC.
 */
private fun PluginEntity.toPluginInfo() = PluginInfo(
    id          = id,
    name        = name,
    version     = version,
    author      = author,
    description = description,
    type        = try {
                     PluginType.valueOf(type)
                  } catch (e: Exception) {
                     PluginType.MUSIC_FREE
                  },
    filePath    = filePath,
    sourceUrl   = sourceUrl,
    enabled     = enabled
)
