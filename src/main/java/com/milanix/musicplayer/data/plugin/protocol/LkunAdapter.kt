/*
 * Connects a JavaScript music plugin to the app's IPluginSource interface. Each operation builds a
 * call on module.exports, runs it with the plugin code and metadata through
 * JsEngine.evaluateAsync, and parses the returned string with Gson into domain models. Search
 * first tries the plugin's own search and hands over to ForceSearchHelper when that gives no songs
 * or throws. The parsers turn malformed JSON into empty or null results, but engine errors in
 * getPlayUrl, getLyric and importPlaylist reach the caller. Album, artist, top-list and
 * recommendation lookups always answer with fixed empty values.
 */
package com.milanix.musicplayer.data.plugin.protocol

import com.google.gson.Gson
import com.google.gson.JsonArray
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
import kotlin.coroutines.cancellation.CancellationException

/**
 * Lkun 音源适配器
 */
class LkunAdapter(
    private val jsEngine: JsEngine,
    private val jsCode: String,
    private val pluginMeta: JsonObject,
    private val gson: Gson
) : IPluginSource {

    /**
     * The id comes from the metadata name, so name foo gives lkun_foo. A blank name gives
     * lkun_unknown, which means two unnamed plugins share the same id.
     */
    override val pluginId = "lkun_${pluginMeta.str("name").ifBlank { "unknown" }}"
    override val pluginName = pluginMeta.str("name").ifBlank { "lkun音源" }
    override val pluginType = PluginType.LKUN
    override val capabilities = setOf(
        PluginCapability.SEARCH,
        PluginCapability.GET_PLAY_URL,
        PluginCapability.GET_LYRIC,
        PluginCapability.IMPORT_PLAYLIST
    )

    override suspend fun search(keyword: String, page: Int, type: SearchType): SearchResult {
        // 尝试 1: module.exports.search
        val primaryExpr = """module.exports.search('${keyword.esc()}', $page)"""
        try {
            val json = jsEngine.evaluateAsync(jsCode, primaryExpr, pluginMeta)
            val result = parseLkunSearch(json)
            // An empty song list counts as a failure, so a plugin that answers with an error
            // object also falls through to the forced search.
            if (result.songs.isNotEmpty()) return result
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not treated as a plugin
            // failure and routed into the fallback.
            throw e
        } catch (_: Exception) {
            // 出错时同样降级
        }
        // 失败降级 —— 继续 force search
        return ForceSearchHelper.forceSearch(jsEngine, jsCode, pluginId, keyword, page, type, gson, setOf(primaryExpr), pluginMeta)
    }

    override suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl? {
        // Maps each quality to the token the plugin's getUrl expects. For example, HIGH is sent as
        // '320'.
        val qStr = when (quality) {
            MusicQuality.STANDARD -> "128"
            MusicQuality.HIGH -> "320"
            MusicQuality.LOSSLESS -> "flac"
            MusicQuality.HI_RES -> "hires"
            MusicQuality.MASTER -> "master"
        }
        val expr = """module.exports.getUrl('${song.platformId.esc()}', '$qStr')"""
        val result = jsEngine.evaluateAsync(jsCode, expr, pluginMeta)
        // The engine may return a JSON-quoted string, so surrounding quotes are stripped. Anything
        // that then does not start with http, such as error text, gives null.
        val url = result.trim().trim('"')
        if (url.isBlank() || !url.startsWith("http")) return null
        return PlayUrl(url, quality)
    }

    override suspend fun getLyric(song: Song): List<LyricLine> {
        val expr = """module.exports.getLyric('${song.platformId.esc()}')"""
        val result = jsEngine.evaluateAsync(jsCode, expr, pluginMeta)
        return parseLkunLyric(result)
    }

    override suspend fun getCover(song: Song): String? = song.coverUrl.ifBlank { null }
    override suspend fun importPlaylist(url: String): Playlist? {
        val expr = """module.exports.getPlaylist('${url.esc()}')"""
        val result = jsEngine.evaluateAsync(jsCode, expr, pluginMeta)
        return parseLkunPlaylist(result)
    }
    override suspend fun getAlbumDetail(albumId: String): Album? = null
    override suspend fun getArtistDetail(artistId: String): Artist? = null
    override suspend fun getTopLists(): List<Playlist> = emptyList()
    override suspend fun getRecommend(): List<Song> = emptyList()

    private fun parseLkunSearch(json: String): SearchResult {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            if (obj.has("error")) return SearchResult() // 插件返回 error 时返回空结果
            // Songs are read from songs or else data. If neither key is present, the result is
            // empty.
            val arr = obj.getAsJsonArray("songs") ?: obj.getAsJsonArray("data") ?: JsonArray()
            val songs = arr.map {
                val o = it.asJsonObject
                // The app id joins the plugin id and the plugin's own id, so 42 from lkun_foo
                // becomes lkun_foo_42. The raw id is kept as platformId for later getUrl and
                // getLyric calls. Name and artist fall back to title and singer.
                Song("${pluginId}_${o.str("id")}", o.str("name").ifBlank { o.str("title") },
                    o.str("artist").ifBlank { o.str("singer") }, o.str("album"),
                    o.opt("duration")?.asLong ?: 0L, o.str("cover").ifBlank { o.str("pic") },
                    pluginId, o.str("id"))
            }
            // Without a hasMore flag, no further page is offered.
            SearchResult(songs = songs, hasMore = obj.opt("hasMore")?.asBoolean ?: false)
        } catch (_: Exception) { SearchResult() }
    }

    private fun parseLkunLyric(json: String): List<LyricLine> {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            // With neither lyric nor lrc there is nothing to show, so an empty list is returned.
            // The translation is optional.
            val lrc = obj.get("lyric")?.asString ?: obj.get("lrc")?.asString ?: return emptyList()
            val trans = obj.get("tlyric")?.asString ?: obj.get("translation")?.asString ?: ""
            parseLrc(lrc, trans)
        } catch (_: Exception) { emptyList() }
    }

    private fun parseLkunPlaylist(json: String): Playlist? {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            val name = obj.str("name").ifBlank { "导入歌单" }
            val arr = obj.getAsJsonArray("songs") ?: obj.getAsJsonArray("data") ?: return null
            val songs = arr.map {
                val o = it.asJsonObject
                Song("${pluginId}_${o.str("id")}", o.str("name").ifBlank { o.str("title") },
                    o.str("artist").ifBlank { o.str("singer") },
                    sourceId = pluginId, platformId = o.str("id"))
            }
            // The id takes the current time in milliseconds, so each import gets a new id.
            Playlist("lkun_import_${System.currentTimeMillis()}", name, songs = songs)
        } catch (_: Exception) { null }
    }

    private fun parseLrc(lrc: String, translation: String): List<LyricLine> {
        // Only the first time tag on a line is taken. Any text after it, including further tags,
        // becomes the line text.
        val regex = Regex("\\[(\\d{2}:\\d{2}[.:]\\d{2,3})](.*)")
        val transMap = mutableMapOf<Long, String>()
        for (line in translation.lines()) {
            val m = regex.find(line) ?: continue
            // Translations are keyed by timestamp so they pair with the original line at the same
            // time. Later duplicates replace earlier ones.
            transMap[parseTime(m.groupValues[1])] = m.groupValues[2]
        }
        return lrc.lines().mapNotNull {
            val m = regex.find(it) ?: return@mapNotNull null
            val timeMs = parseTime(m.groupValues[1])
            LyricLine(timeMs, m.groupValues[2], transMap[timeMs] ?: "")
        }.sortedBy { it.timeMs }
    }

    private fun parseTime(tag: String): Long {
        val p = tag.split(':', '.')
        // A tag without minute, second and fraction parts maps to 0.
        if (p.size < 3) return 0L
        // Two-digit fractions are hundredths and are scaled by 10, while three digits are already
        // milliseconds. So 01:02.34 gives 60000 + 2000 + 340 = 62340 ms.
        return (p[0].toLongOrNull() ?: 0L) * 60000 +
                (p[1].toLongOrNull() ?: 0L) * 1000 +
                (p[2].toLongOrNull() ?: 0L) * if (p[2].length == 2) 10 else 1
    }
}

/**
 * When opt gives null, the key reads as an empty string, so callers can chain ifBlank fallbacks.
 */
private fun JsonObject.str(key: String) = opt(key)?.asString ?: ""

/** 转义 JS 字符串中的特殊字符 */
private fun String.esc() = replace("'", "\\'").replace("\n", "")
