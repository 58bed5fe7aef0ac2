/*
 * Adapts an LX-format script to IPluginSource by running it in JsEngine and calling the handler it
 * registers under globalThis.lx._handlers.request. search goes to ForceSearchHelper, while play
 * URLs and lyrics go through request, which builds the LX payload from a Song and returns the
 * handler's raw string result. Only search, play URL and lyric are supported; the cover comes from
 * the song itself and the remaining catalogue calls return null or empty.
 */
package com.milanix.musicplayer.data.plugin.protocol

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.milanix.musicplayer.data.plugin.engine.JsEngine
import com.milanix.musicplayer.domain.model.Album
import com.milanix.musicplayer.domain.model.Artist
import com.milanix.musicplayer.domain.model.LyricLine
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.PlayUrl
import com.milanix.musicplayer.domain.model.Playlist
import com.milanix.musicplayer.domain.model.PluginCapability
import com.milanix.musicplayer.domain.model.PluginType
import com.milanix.musicplayer.domain.model.SearchResult
import com.milanix.musicplayer.domain.model.Song

/**
 * LX 插件的 WebView 适配器（QuickJS 加载失败时的回退）
 * 通过 JsEngine 的 lx polyfill 调用插件以 lx.on('request') 注册的 handler。
 */
class LxMusicAdapter(
    private val jsEngine: JsEngine,
    private val jsCode: String,
    private val pluginMeta: JsonObject,
    private val gson: Gson
) : IPluginSource {

    /**
     * Built from the header's name, e.g. name demo gives lx_demo and a blank name gives
     * lx_unknown; two scripts with the same name share an id.
     */
    override val pluginId: String = "lx_${pluginMeta.str("name").ifBlank { "unknown" }}"
    override val pluginName: String = pluginMeta.str("name").ifBlank { "LX插件" }
    override val pluginType: PluginType = PluginType.LX_MUSIC
    override val capabilities: Set<PluginCapability> = setOf(
        PluginCapability.SEARCH,
        PluginCapability.GET_PLAY_URL,
        PluginCapability.GET_LYRIC
    )

    override suspend fun search(keyword: String, page: Int, type: SearchType): SearchResult =
        ForceSearchHelper.forceSearch(jsEngine, jsCode, pluginId, keyword, page, type, gson, pluginMeta = pluginMeta)

    override suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl? {
        // Maps each MusicQuality to the quality token the LX handler expects; the when covers
        // every MusicQuality, so adding a quality breaks compilation here until it is mapped.
        val lxQuality = when (quality) {
            MusicQuality.STANDARD -> "128k"
            MusicQuality.HIGH -> "320k"
            MusicQuality.LOSSLESS -> "flac"
            MusicQuality.HI_RES -> "flac24bit"
            MusicQuality.MASTER -> "master"
        }
        // The handler result is trimmed, then unwrapped if it is a JSON object; anything not
        // starting with http counts as no URL and yields null.
        val url = extractStringResult(request("musicUrl", song, lxQuality).trim())
        return if (url.startsWith("http")) PlayUrl(url, quality, guessFormat(url)) else null
    }

    override suspend fun getLyric(song: Song): List<LyricLine> {
        // A result that is not a JSON object, fails to parse or parses to null becomes an empty
        // lyric list.
        val obj = try {
            gson.fromJson(request("lyric", song, "lrc"), JsonObject::class.java)
        } catch (_: Exception) { null } ?: return emptyList()
        // "[mm:ss.xx]text": a two-digit fraction is hundredths, a three-digit one milliseconds.
        val regex = Regex("""\[(\d{2}):(\d{2})[.:](\d{2,3})](.*)""")
        // Lines without a timestamp are dropped. Example: [01:02.50]hi gives 60000 + 2000 + 50 ×
        // 10 = 62500 ms, while [00:01.250]x gives 1000 + 250 = 1250 ms.
        return obj.str("lyric").lines().mapNotNull { line ->
            regex.find(line)?.destructured?.let { (m, s, f, text) ->
                LyricLine(m.toLong() * 60_000 + s.toLong() * 1000 + f.toLong() * (if (f.length == 2) 10 else 1), text)
            }
        }
    }

    /**
     * Reuses the cover already on the song; a blank value becomes null.
     */
    override suspend fun getCover(song: Song): String? = song.coverUrl.ifBlank { null }
    override suspend fun importPlaylist(url: String): Playlist? = null
    override suspend fun getAlbumDetail(albumId: String): Album? = null
    override suspend fun getArtistDetail(artistId: String): Artist? = null
    override suspend fun getTopLists(): List<Playlist> = emptyList()
    override suspend fun getRecommend(): List<Song> = emptyList()

    /** Calls the request handler with the LX payload { action, source, info: { type, musicInfo } }. */
    private suspend fun request(action: String, song: Song, type: String): String {
        // type carries the quality token or lrc, and musicInfo maps platformId to songmid and the
        // song's title, artist and album to the LX field names.
        val info = JsonObject().apply {
            addProperty("type", type)
            add("musicInfo", JsonObject().apply {
                addProperty("songmid", song.platformId)
                addProperty("name", song.title)
                addProperty("singer", song.artist)
                addProperty("albumName", song.album)
                // Extra entries are added last, so a key such as songmid in extra overrides the
                // value set above.
                song.extra.forEach { (k, v) -> addProperty(k, v) }
            })
        }
        // The source comes from extra's source entry, empty when absent, and is escaped because it
        // is spliced into a single-quoted JS string literal.
        val source = song.extra["source"].orEmpty().escapeJs()
        // Gson serialises info as JSON, which is also a valid JS object literal; action is spliced
        // in unescaped, so it has to be one of the fixed literals passed above.
        return jsEngine.evaluateAsync(
            jsCode,
            "globalThis.lx._handlers.request({ action: '$action', source: '$source', info: ${gson.toJson(info)} })",
            pluginMeta
        )
    }
}

private fun JsonObject.str(key: String) = get(key)?.asString ?: ""
private fun JsonObject.long(key: String) = get(key)?.asLong ?: 0L

/** 基于 URL 特征推断音频格式 */
private fun guessFormat(url: String): String = when {
    url.contains(".flac") -> "flac"
    url.contains("") -> ""
    url.contains(".wav") -> "wav"
    url.contains("") || url.contains("") -> ""
    else -> ""
}

/** 从边界结果中提取 URL：尝试 JSON 解析，回退到直接字符串 */
private fun extractStringResult(json: String): String {
    return try {
        if (json.startsWith("\"") && json.endsWith("\"")) {
            json.trim(*charArrayOf())
        } else if (json.startsWith("{") || json.startsWith("[")) {
            // Object results prefer the url field, then data, else the raw text; a result starting
            // with [ fails to parse as an object, and the catch returns the input unchanged.
            val obj = Gson().fromJson(json, JsonObject::class.java)
            obj.get("url")?.asString ?: obj.get("data")?.asString ?: json
        } else json
    } catch (_: Exception) { json }
}

/** 转义 JS 字符串中的特殊字符 */
private fun String.escapeJs() = replace("'", "\\'").replace("\n", "")
