/*
 * Keeps a set of loaded lx-music plugin scripts, each running in its own LxJsRuntime and keyed by
 * the SHA-256 of its script text. Loading parses the script header, runs the script, then reads
 * the runtime's inited payload to fill in plugin info and the source list before storing the slot.
 * Playback URL and lyric requests pick a slot, either by ID or the earliest loaded one. They then
 * add quality and per-platform ID fields to the caller's musicInfo JSON, send a request payload
 * through that slot's runtime and normalise the differently shaped replies. Removing a slot closes
 * its runtime.
 */
package com.milanix.musicplayer.data.plugin.lx

import android.util.Log
import java.security.MessageDigest
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 洛雪（lx-music）插件管理器。
 * 管理多个插件的加载、移除、查询。
 */
class LxPluginManager(
    private val quickJsFactory: () -> QuickJsBridge,
    private val client: OkHttpClient = OkHttpClient(),
    var logCallback: ((String) -> Unit)? = null
) {

    companion object {
        private const val TAG = "LxPluginManager"
    }

    /**
     * One loaded plugin: its hash ID, the caller's virtual URI, the merged info, the parsed
     * sources and the runtime that all requests for it go through.
     */
    private data class PluginSlot(
        val id: String,
        val uri: String,
        val info: LxPluginInfo,
        val sources: List<LxSourceMeta>,
        val runtime: LxJsRuntime
    )

    /**
     * mutableMapOf is a LinkedHashMap, so iteration follows first-insertion order and "first
     * plugin" means the earliest loaded one still present; putting an existing hash again on
     * reload keeps its original position.
     */
    private val plugins = mutableMapOf<String, PluginSlot>()

    /** 第一个插件的信息 */
    val pluginInfo: LxPluginInfo?
        get() = plugins.values.firstOrNull()?.info

    /** 所有插件的 sources 合集 */
    val sources: List<LxSourceMeta>
        get() = plugins.values.flatMap { it.sources }

    /** 从脚本加载插件（多插件模式），插件 ID 为脚本的 SHA-256 */
    fun loadPluginFromScript(
        script: String,
        virtualUri: String,
        options: LxRuntimeOptions = LxRuntimeOptions()
    ): Result<LxPluginEntry> {
        // Declared outside try so the catch can close a runtime that was created but then failed
        // during loading.
        var runtime: LxJsRuntime? = null
        return try {
            val scriptBytes = script.toByteArray(Charsets.UTF_8)
            // The limit counts UTF-8 bytes, 2 * 1024 * 1024 = 2,097,152, so a script of one
            // million CJK characters (three bytes each, 3,000,000 bytes) is rejected even though
            // its character length is under the limit.
            require(scriptBytes.size <= 2 * 1024 * 1024) { "插件大小不能超过2MB" }

            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // ID that depends only on the script text, not on virtualUri.
            val scriptHash = MessageDigest.getInstance("SHA-256").digest(scriptBytes)
                .joinToString("") { "%02x".format(it) }

            val header = LxPluginHeaderParser.parse(script)
            // Identical script text gives the same ID, so reloading replaces the slot. The
            // previous runtime is closed once the new one has loaded, so a failed reload keeps it.
            val previous = plugins[scriptHash]?.runtime

            runtime = LxJsRuntime(quickJsFactory(), client, options, logCallback)
            runtime.loadPluginScript(script)
            // A plugin that never produces an inited payload still loads, keeping the header info
            // unchanged and having no sources.
            val inited = runtime.getInitedPayload() ?: JSONObject()
            val resolvedInfo = mergePluginInfoFromInited(header, inited)
            val parsedSources = parseSourcesFromInited(inited)

            // The slot is stored only after the script ran and its inited payload was parsed.
            plugins[scriptHash] = PluginSlot(scriptHash, virtualUri, resolvedInfo, parsedSources, runtime)
            previous?.close()
            // initialized reports runtime.hasHandler() at this moment, so an entry can load
            // successfully and still report false.
            Result.success(LxPluginEntry(scriptHash, virtualUri, resolvedInfo, parsedSources.map { it.key }, runtime.hasHandler()))
        } catch (t: Throwable) {
            // Closes only the new runtime; when loading fails before the put, a previous slot with
            // the same hash stays in the map untouched.
            runtime?.close()
            Result.failure(t)
        }
    }

    /** 移除指定插件 */
    fun removePlugin(pluginId: String) {
        // An unknown ID leaves the map unchanged.
        plugins.remove(pluginId)?.runtime?.close()
    }

    /** 移除全部插件 */
    fun remove() {
        plugins.values.forEach { it.runtime.close() }
        plugins.clear()
    }

    /** 返回所有已加载插件的信息 */
    fun getAllPluginEntries(): List<LxPluginEntry> {
        // Builds fresh entries on each call in slot order; each source list carries only the keys.
        return plugins.values.map {
            LxPluginEntry(
                id = it.id,
                uri = it.uri,
                info = it.info,
                sources = it.sources.map { src -> src.key },
                initialized = it.runtime.hasHandler()
            )
        }
    }

    /** 已加载插件数量 */
    fun pluginCount(): Int = plugins.size

    /** 获取指定源的可用音质列表 */
    fun getSourceQualities(sourceKey: String): List<String> {
        // Searches the sources of all plugins in load order, so if two plugins declare the same
        // key the earlier plugin's qualities win; blank and repeated entries are dropped, e.g.
        // ["320k","","320k","flac"] gives ["320k","flac"].
        return sources.firstOrNull { it.key == sourceKey }
            ?.qualitys
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?: emptyList()
    }

    /** 请求播放链接，可指定插件 ID */
    suspend fun musicUrl(
        pluginId: String,
        source: String,
        musicInfo: JSONObject,
        timeoutMs: Long,
        quality: String = "320k"
    ): LxMusicUrlResult {
        // A blank pluginId falls back to the earliest loaded plugin; a non-blank unknown ID throws
        // here before any timeout starts.
        val slot = resolvePlugin(pluginId)
            ?: throw IllegalStateException("plugin not loaded: $pluginId")
        // withTimeout cancels the request and throws TimeoutCancellationException if the plugin
        // has not answered within timeoutMs.
        return withTimeout(timeoutMs) { doMusicUrl(slot, source, musicInfo, quality) }
    }

    suspend fun musicUrl(
        source: String,
        musicInfo: JSONObject,
        timeoutMs: Long,
        quality: String = "320k"
    ): LxMusicUrlResult {
        // Always uses the earliest loaded plugin for any source key, even when only another plugin
        // declares that source.
        val slot = plugins.values.firstOrNull()
            ?: throw IllegalStateException("no plugin loaded")
        return withTimeout(timeoutMs) { doMusicUrl(slot, source, musicInfo, quality) }
    }

    suspend fun lyric(
        pluginId: String,
        source: String,
        musicInfo: JSONObject,
        timeoutMs: Long
    ): LxLyricResult {
        val slot = resolvePlugin(pluginId)
            ?: throw IllegalStateException("plugin not loaded: $pluginId")
        return withTimeout(timeoutMs) { doLyric(slot, source, musicInfo) }
    }

    suspend fun lyric(
        source: String,
        musicInfo: JSONObject,
        timeoutMs: Long
    ): LxLyricResult {
        // Same slot choice as the musicUrl overload that takes no plugin ID.
        val slot = plugins.values.firstOrNull()
            ?: throw IllegalStateException("no plugin loaded")
        return withTimeout(timeoutMs) { doLyric(slot, source, musicInfo) }
    }

    /** 解析 pluginId，空则取第一个 */
    private fun resolvePlugin(pluginId: String): PluginSlot? {
        return if (pluginId.isBlank()) plugins.values.firstOrNull()
        else plugins[pluginId]
    }

    /** 在所有插件中查找匹配的音源 key */
    fun findSourceKey(platform: String): String? {
        // Returns null only when nothing is loaded or no plugin declared any source; otherwise
        // some key is always returned.
        if (plugins.isEmpty()) return null
        val allSources = sources
        if (allSources.isEmpty()) return null
        val lower = platform.lowercase()

        // 按平台名匹配音源 key，未匹配时取第一个
        allSources.forEach { source ->
            val key = source.key.lowercase()
            // The outer loop runs over sources, so the first source in load order that satisfies
            // any rule wins: for platform "QQ音乐" with sources [kw, tx], kw fails every rule and tx
            // matches the qq rule, giving "tx". lowercase() leaves the Chinese names unchanged and
            // only folds Latin parts such as "QQ".
            if ((lower.contains("qq") || lower == "qq音乐") && (key == "tx" || key.contains("qq"))) return source.key
            if ((lower.contains("网易") || lower == "网易云") && (key == "wy" || key.contains("netease") || key.contains("163"))) return source.key
            if (lower.contains("酷我") && (key == "kw" || key.contains("kuwo"))) return source.key
            if (lower.contains("酷狗") && (key == "kg" || key.contains("kugou"))) return source.key
            if (lower.contains("咪咕") && (key == "mg" || key.contains("migu"))) return source.key
            if (lower.contains("抖音") && (key == "dy" || key.contains("douyin"))) return source.key
        }
        return allSources.firstOrNull()?.key
    }

    // ========== 内部实现 ==========

    private suspend fun doMusicUrl(
        slot: PluginSlot,
        source: String,
        musicInfo: JSONObject,
        quality: String = "320k"
    ): LxMusicUrlResult {
        // Fills types only when it is absent, not an array, or empty, so a caller-supplied
        // non-empty list is kept. A source declaring ["320k","flac"] yields
        // [{"type":"320k"},{"type":"flac"}]; a source with no declared qualities gets 128k, 320k
        // and flac.
        if (!musicInfo.has("types") || (musicInfo.optJSONArray("types")?.length() ?: 0) == 0) {
            musicInfo.put("types", JSONArray().also { arr ->
                val sourceDeclaredQualities = slot.sources.firstOrNull { it.key == source }
                    ?.qualitys
                    ?.filter { it.isNotBlank() }
                    ?.distinct()
                    .orEmpty()
                val fallbackQualities = sourceDeclaredQualities.ifEmpty {
                    listOf("128k", "320k", "flac")
                }
                fallbackQualities.forEach {
                    arr.put(JSONObject().put("type", it))
                }
            })
        }
        val id = musicInfo.optString("id", "")
        // musicInfo is changed in place, so after this call the caller's object also holds types,
        // the ID aliases and type.
        ensurePlatformIdAliases(musicInfo, source, id)
        musicInfo.put("type", quality)
        // The requested quality is sent twice, as info.type and as musicInfo.type.
        val info = JSONObject().put("type", quality).put("musicInfo", musicInfo)
        val payload = JSONObject()
            .put("source", source)
            .put("action", "musicUrl")
            .put("info", info)

        Log.d(TAG, "获取播放链接: plugin=${slot.info.name}, source=$source")
        // callRequest suspends; the withTimeout in the public overloads bounds this wait.
        val ret = slot.runtime.callRequest(payload)
        Log.d(TAG, "播放链接返回: ${ret.toString().take(300)}")

        // Takes the first non-blank of url, musicUrl and data.url.
        val url = ret.optString("url").ifBlank {
            ret.optString("musicUrl").ifBlank {
                ret.optJSONObject("data")?.optString("url") ?: ""
            }
        }
        val headers = mutableMapOf<String, String>()
        val headerObj = ret.optJSONObject("headers")
            ?: ret.optJSONObject("data")?.optJSONObject("headers")
            ?: JSONObject()
        // optString turns non-string header values into their string form.
        headerObj.keys().forEach { key -> headers[key] = headerObj.optString(key) }

        if (url.isBlank()) {
            // The plugin's own error text is preferred as the exception message; any headers
            // parsed above are dropped in this case.
            throw IllegalStateException(ret.optString("error", "plugin return empty url"))
        }
        return LxMusicUrlResult(url = url, headers = headers)
    }

    private suspend fun doLyric(
        slot: PluginSlot,
        source: String,
        musicInfo: JSONObject
    ): LxLyricResult {
        val id = musicInfo.optString("id", "")
        ensurePlatformIdAliases(musicInfo, source, id)
        val info = JSONObject().put("type", "lrc").put("musicInfo", musicInfo)
        val payload = JSONObject()
            .put("source", source)
            .put("action", "lyric")
            .put("info", info)

        val ret = slot.runtime.callRequest(payload)
        val error = ret.optString("error")
        // Any non-blank error yields a default LxLyricResult instead of throwing, unlike
        // doMusicUrl.
        if (error.isNotBlank()) {
            return LxLyricResult()
        }
        // Tries lyricText, lyric, lrcText and then data.lyric; the translation below uses a
        // shorter chain with no lrcText-style key.
        val lyric = ret.optString("lyricText").ifBlank {
            ret.optString("lyric").ifBlank {
                ret.optString("lrcText").ifBlank {
                    ret.optJSONObject("data")?.optString("lyric") ?: ""
                }
            }
        }
        val tlyric = ret.optString("tlyricText").ifBlank {
            ret.optString("tlyric").ifBlank {
                ret.optJSONObject("data")?.optString("tlyric") ?: ""
            }
        }
        return LxLyricResult(lyric = lyric, tlyric = tlyric)
    }

    private fun ensurePlatformIdAliases(
        obj: JSONObject,
        source: String,
        platformId: String
    ) {
        val src = source.lowercase()
        // qsvip and every key starting with qq get the same fields as tx.
        val isQq = src == "tx" || src.startsWith("qq") || src == "qsvip"
        if (isQq) {
            // has checks only whether the key is present, so fields the caller already set are
            // never overwritten.
            if (!obj.has("songmid")) obj.put("songmid", platformId)
            if (!obj.has("strMediaMid")) obj.put("strMediaMid", platformId)
            if (!obj.has("mid")) obj.put("mid", platformId)
        }
        if (src == "kg" || src.startsWith("kugou")) {
            if (!obj.has("hash")) obj.put("hash", platformId)
        }
        if (src == "kw" || src.startsWith("kuwo")) {
            if (!obj.has("rid")) obj.put("rid", platformId)
            // For source "kw" and id "123" this adds rid "123" and musicrid "MUSIC_123", plus the
            // generic songmid, hash and mid added below.
            if (!obj.has("musicrid")) obj.put("musicrid", "MUSIC_$platformId")
        }
        if (src == "mg" || src.startsWith("migu")) {
            if (!obj.has("copyrightId")) obj.put("copyrightId", platformId)
        }
        // These generic aliases are added for every source, including unknown ones, so each
        // request carries id, songmid, hash and mid.
        if (!obj.has("id")) obj.put("id", platformId)
        if (!obj.has("songmid")) obj.put("songmid", platformId)
        if (!obj.has("hash")) obj.put("hash", platformId)
        if (!obj.has("mid")) obj.put("mid", platformId)
    }

    private fun parseSourcesFromInited(inited: JSONObject): List<LxSourceMeta> {
        val out = mutableListOf<LxSourceMeta>()
        val seen = linkedSetOf<String>()

        // A key holds one value, so only one of the object and array branches finds data; the
        // object form is read first.
        val srcObj = inited.optJSONObject("sources")
        if (srcObj != null) {
            srcObj.keys().forEach { key ->
                val value = srcObj.opt(key)
                // A source value may be a full object or a bare display-name string; any other
                // value makes the key double as the name.
                val meta = when (value) {
                    is JSONObject -> {
                        // optString falls back to key only when name is missing; ifBlank also
                        // covers a present but empty name.
                        val name = value.optString("name", key).ifBlank { key }
                        val qualityArr = value.optJSONArray("qualitys")
                            ?: value.optJSONArray("qualities")
                            ?: value.optJSONArray("musicQuality")
                        val actionArr = value.optJSONArray("actions")
                        LxSourceMeta(
                            key = key,
                            name = name,
                            qualitys = parseStringArray(qualityArr),
                            actions = parseStringArray(actionArr)
                        )
                    }
                    is String -> LxSourceMeta(key = key, name = value.ifBlank { key })
                    else -> LxSourceMeta(key = key, name = key)
                }
                out += meta
                seen += key
            }
        }

        val srcArr = inited.optJSONArray("sources")
        if (srcArr != null) {
            for (i in 0 until srcArr.length()) {
                // Entries that are not objects are skipped without error.
                val o = srcArr.optJSONObject(i) ?: continue
                // The key is the first non-blank of key, type, id and source; entries with no key
                // or a key already seen are skipped, so the first occurrence wins.
                val key = o.optString("key")
                    .ifBlank { o.optString("type") }
                    .ifBlank { o.optString("id") }
                    .ifBlank { o.optString("source") }
                if (key.isBlank() || key in seen) continue
                val name = o.optString("name", key).ifBlank { key }
                // Only the first array present among qualitys, qualities and musicQuality is used,
                // even when that array is empty.
                val qualityArr = o.optJSONArray("qualitys")
                    ?: o.optJSONArray("qualities")
                    ?: o.optJSONArray("musicQuality")
                val actionArr = o.optJSONArray("actions")
                out += LxSourceMeta(
                    key = key,
                    name = name,
                    qualitys = parseStringArray(qualityArr),
                    actions = parseStringArray(actionArr)
                )
                seen += key
            }
        }
        return out
    }

    private fun mergePluginInfoFromInited(base: LxPluginInfo, inited: JSONObject): LxPluginInfo {
        val initedInfo = inited.optJSONObject("pluginInfo")
            ?: inited.optJSONObject("plugin_info")
            ?: JSONObject()
        // Without a pluginInfo or plugin_info object, the header info is returned unchanged.
        if (initedInfo.length() == 0) return base
        // Header values win; the inited payload only fills fields the header left blank, e.g. an
        // empty header name with inited title "Foo" and no inited name gives name "Foo".
        return LxPluginInfo(
            name = base.name.ifBlank { initedInfo.optString("name").ifBlank { initedInfo.optString("title") } },
            version = base.version.ifBlank { initedInfo.optString("version") },
            author = base.author.ifBlank { initedInfo.optString("author") },
            description = base.description.ifBlank {
                initedInfo.optString("description").ifBlank { initedInfo.optString("desc") }
            },
            homepage = base.homepage.ifBlank {
                initedInfo.optString("homepage").ifBlank { initedInfo.optString("url") }
            }
        )
    }

    private fun parseStringArray(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // Non-blank strings are kept, objects contribute type, then name, then id, and other
        // values such as numbers become text, so [320, "flac", {"type":"flac"}] gives
        // ["320","flac"] after distinct.
        return (0 until arr.length()).mapNotNull { idx ->
            when (val item = arr.opt(idx)) {
                is String -> item.takeIf { it.isNotBlank() }
                is JSONObject -> item.optString("type").ifBlank { item.optString("name") }.ifBlank { item.optString("id") }
                    .takeIf { it.isNotBlank() }
                null -> null
                else -> item.toString().takeIf { it.isNotBlank() }
            }
        }.distinct()
    }
}
