/*
 * Adapts MusicFree-format JavaScript plugins to IPluginSource. Each operation builds a
 * `module.exports` call as a JS expression string and runs it with `jsEngine.evaluateAsync`,
 * passing the plugin code and metadata. The returned JSON string is then parsed with Gson into
 * domain models. Songs sent back to the plugin are rebuilt as MusicFree music items, using the
 * extra fields kept from earlier plugin results. The parsers turn malformed JSON into empty or
 * null results, but only `search` catches errors from the engine call itself, and only `search`
 * has a fallback path, through ForceSearchHelper.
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
 * MusicFree 协议适配器
 * 承接所有 MusicFree 格式的 JS 插件
 *
 * 支持的接口:
 * - module.exports.search(query, page, type)
 * - module.exports.getMediaSource(musicItem, quality)
 * - module.exports.getLyric(musicItem)
 * - module.exports.importMusicSheet(urlLike)
 * - module.exports.getTopLists()
 * - module.exports.getAlbumInfo(albumItem)
 */
class MusicFreeAdapter(
    private val jsEngine: JsEngine,
    private val jsCode: String,
    private val pluginMeta: JsonObject,
    private val gson: Gson
) : IPluginSource {

    /**
     * With no "platform" in the metadata, `str` yields an empty string, so the id becomes "mf_".
     * The name falls back to a default instead.
     */
    override val pluginId: String = "mf_${str(pluginMeta, "platform")}"
    override val pluginName: String = str(pluginMeta, "platform").ifBlank { "MusicFree源" }
    override val pluginType: PluginType = PluginType.MUSIC_FREE

    /**
     * Album and artist detail capabilities appear only when the metadata's supportedSearchType
     * array lists "album" or "artist". The other four capabilities are always present.
     */
    override val capabilities: Set<PluginCapability> by lazy {
        buildSet {
            add(PluginCapability.SEARCH)
            add(PluginCapability.GET_PLAY_URL)

            val types = pluginMeta.getAsJsonArray("supportedSearchType")
            if (types != null) {
                if (types.any { it.asString == "album" }) add(PluginCapability.GET_ALBUM_DETAIL)
                if (types.any { it.asString == "artist" }) add(PluginCapability.GET_ARTIST_DETAIL)
            }

            add(PluginCapability.GET_LYRIC)
            add(PluginCapability.IMPORT_PLAYLIST)
        }
    }

    // ========== 公开 API ==========

    override suspend fun search(keyword: String, page: Int, type: SearchType): SearchResult {
        val mfType = when (type) {
            SearchType.SONG -> "music"
            SearchType.ALBUM -> "album"
            SearchType.ARTIST -> "artist"
            SearchType.PLAYLIST -> "sheet"
        }
        // The keyword passes through `esc` before being placed inside single quotes. The same
        // expression string is later handed to the fallback as excludeExprs.
        val primaryExpr = "module.exports.search('${esc(keyword)}', $page, '$mfType')"
        try {
            val json = jsEngine.evaluateAsync(jsCode, primaryExpr, pluginMeta)
            val result = parseMfSearchResult(json, type)
            // `parseMfSearchResult` fills songs only for SONG searches. So album, artist and
            // playlist searches, and song searches with an empty page, always continue to
            // ForceSearchHelper.
            if (result.songs.isNotEmpty()) return result
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
        return ForceSearchHelper.forceSearch(
            jsEngine, jsCode, pluginId, keyword, page, type, gson,
            excludeExprs = setOf(primaryExpr),
            pluginMeta = pluginMeta
        )
    }

    override suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl? {
        // 插件品质只传 standard / high / super 三档，LOSSLESS/HI_RES/MASTER 统一降级到 super。
        val mfQuality = when (quality) {
            MusicQuality.STANDARD -> "standard"
            MusicQuality.HIGH -> "high"
            MusicQuality.LOSSLESS, MusicQuality.HI_RES, MusicQuality.MASTER -> "super"
        }
        // The music item is JSON text placed directly into the expression as a JS object literal.
        val musicItem = buildMfMusicItem(song)
        val result = jsEngine.evaluateAsync(
            jsCode, "module.exports.getMediaSource($musicItem, '$mfQuality')", pluginMeta
        )
        // The PlayUrl carries the requested quality, not the one sent. For example, a LOSSLESS
        // request sends "super" but reports LOSSLESS.
        return parseMfPlayUrl(result, quality)
    }

    override suspend fun getLyric(song: Song): List<LyricLine> {
        val musicItem = buildMfMusicItem(song)
        val result = jsEngine.evaluateAsync(
            jsCode, "module.exports.getLyric($musicItem)", pluginMeta
        )
        return parseMfLyric(result)
    }

    /**
     * The plugin is not called. A blank cover URL becomes null.
     */
    override suspend fun getCover(song: Song): String? {
        return song.coverUrl.ifBlank { null }
    }

    override suspend fun importPlaylist(url: String): Playlist? {
        val result = jsEngine.evaluateAsync(
            jsCode, "module.exports.importMusicSheet('${esc(url)}')", pluginMeta
        )
        return parseMfPlaylistImport(result)
    }

    override suspend fun getAlbumDetail(albumId: String): Album? {
        // MusicFree 插件语义：album.id 传给 getAlbumInfo，返回完整 Album 含 musicList。
        val albumItem = gson.toJson(JsonObject().apply { addProperty("id", albumId) })
        val result = jsEngine.evaluateAsync(
            jsCode, "module.exports.getAlbumInfo($albumItem)", pluginMeta
        )
        return parseMfAlbum(result)
    }

    /**
     * Artist detail always returns null, even when GET_ARTIST_DETAIL is advertised.
     */
    override suspend fun getArtistDetail(artistId: String): Artist? = null

    override suspend fun getTopLists(): List<Playlist> {
        val result = jsEngine.evaluateAsync(jsCode, "module.exports.getTopLists()", pluginMeta)
        return parseMfTopLists(result)
    }

    override suspend fun getRecommend(): List<Song> = emptyList()

    // ========== MusicFree 格式转换 ==========

    private fun buildMfMusicItem(song: Song): String {
        val obj = JsonObject().apply {
            addProperty("id", song.platformId)
            addProperty("title", song.title)
            addProperty("artist", song.artist)
            addProperty("album", song.album)
            addProperty("artwork", song.coverUrl)
            addProperty("platform", pluginName)
            // Extra entries are added after the standard fields, so a key with the same name
            // replaces that field. `buildExtraMap` does not exclude "platform", so a
            // plugin-supplied platform value overrides pluginName.
            song.extra.forEach { (k, v) -> addProperty(k, v) }
        }
        return gson.toJson(obj)
    }

    private fun parseMfSearchResult(json: String, type: SearchType): SearchResult {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            // A result carrying an "error" key becomes an empty result, which makes `search` fall
            // back.
            if (obj.has("error")) return SearchResult()

            // A missing or null isEnd is treated as the last page, so hasMore is false.
            val isEnd = obj.opt("isEnd")?.asBoolean ?: true
            // A missing data array is treated as an empty page.
            val dataArr = obj.getAsJsonArray("data") ?: JsonArray()

            val songs = if (type == SearchType.SONG) {
                dataArr.map { el ->
                    val o = el.asJsonObject
                    // The local id is pluginId plus the plugin's id, e.g. "mf_x" and "42" give
                    // "mf_x_42". A missing duration becomes 0.
                    Song(
                        id = "${pluginId}_${str(o, "id")}",
                        title = str(o, "title"),
                        artist = str(o, "artist"),
                        album = str(o, "album"),
                        duration = o.opt("duration")?.asLong ?: 0L,
                        coverUrl = str(o, "artwork"),
                        sourceId = pluginId,
                        platformId = str(o, "id"),
                        extra = buildExtraMap(o)
                    )
                }
            } else emptyList()

            SearchResult(songs = songs, hasMore = !isEnd)
        } catch (_: Exception) {
            SearchResult()
        }
    }

    private fun parseMfPlayUrl(json: String, quality: MusicQuality): PlayUrl? {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            val url = obj.get("url")?.asString
            // A missing or blank url means no playable source, so null is returned.
            if (url.isNullOrBlank()) null else PlayUrl(url = url, quality = quality)
        } catch (_: Exception) { null }
    }

    private fun parseMfLyric(json: String): List<LyricLine> {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            // "lrc" is preferred over "rawLrc". If neither is present, the result is an empty
            // lyric list.
            val lrc = obj.get("lrc")?.asString
                ?: obj.get("rawLrc")?.asString
                ?: return emptyList()
            val translation = obj.get("translation")?.asString ?: ""
            parseLrcText(lrc, translation)
        } catch (_: Exception) { emptyList() }
    }

    private fun parseMfPlaylistImport(json: String): Playlist? {
        return try {
            // The import result must be a top-level array of music items. Any parse error yields
            // null.
            val arr = gson.fromJson(json, JsonArray::class.java) ?: return null
            val songs = arr.map { el ->
                val o = el.asJsonObject
                Song(
                    id = "${pluginId}_${str(o, "id")}",
                    title = str(o, "title"),
                    artist = str(o, "artist"),
                    album = str(o, "album"),
                    coverUrl = str(o, "artwork"),
                    sourceId = pluginId,
                    platformId = str(o, "id"),
                    extra = buildExtraMap(o)
                )
            }
            // The id includes the current time, so each import gets a distinct id. The name is
            // fixed.
            Playlist(
                id = "import_${System.currentTimeMillis()}",
                name = "导入歌单",
                songs = songs
            )
        } catch (_: Exception) { null }
    }

    private fun parseMfAlbum(json: String): Album? {
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            // Without musicList the album is rejected. Album songs keep only id, title and artist,
            // with no extra map, so later plugin calls for them get fewer fields.
            val musicList = obj.getAsJsonArray("musicList") ?: return null
            Album(
                id = str(obj, "id"),
                name = str(obj, "title"),
                artist = str(obj, "artist"),
                coverUrl = str(obj, "artwork"),
                songs = musicList.map { el ->
                    val o = el.asJsonObject
                    Song(
                        id = "${pluginId}_${str(o, "id")}",
                        title = str(o, "title"),
                        artist = str(o, "artist"),
                        sourceId = pluginId,
                        platformId = str(o, "id")
                    )
                }
            )
        } catch (_: Exception) { null }
    }

    private fun parseMfTopLists(json: String): List<Playlist> {
        return try {
            val arr = gson.fromJson(json, JsonArray::class.java) ?: return emptyList()
            // Top lists arrive as groups, each with a data array. The groups are flattened into
            // one list and the group-level fields are dropped. Playlist ids are used unprefixed.
            arr.flatMap { el ->
                val items = el.asJsonObject.getAsJsonArray("data") ?: JsonArray()
                items.map { item ->
                    val o = item.asJsonObject
                    Playlist(
                        id = str(o, "id"),
                        name = str(o, "title"),
                        coverUrl = str(o, "coverImg")
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun buildExtraMap(obj: JsonObject): Map<String, String> {
        // Keys that map to standard Song fields are skipped. Arrays, objects and JSON nulls are
        // dropped, and numbers or booleans are stored as their string form.
        val standard = setOf("id", "title", "artist", "album", "artwork", "duration")
        return obj.entrySet()
            .filter { it.key !in standard && it.value.isJsonPrimitive }
            .associate { it.key to it.value.asString }
    }

    private fun parseLrcText(lrc: String, translation: String): List<LyricLine> {
        // The tag must be two-digit minutes and seconds plus two or three fraction digits, with
        // "." or ":" before the fraction. Only the first tag on a line is used, and any later tags
        // stay in the text.
        val regex = Regex("""\[(\d{2}:\d{2}[.:]\d{2,3})](.*)""")
        // Translations are keyed by milliseconds, so two translation lines with the same time keep
        // the later one.
        val transMap = mutableMapOf<Long, String>()
        if (translation.isNotBlank()) {
            translation.lines().forEach { line ->
                regex.find(line)?.let { m -> transMap[parseTime(m.groupValues[1])] = m.groupValues[2] }
            }
        }
        return lrc.lines().mapNotNull { line ->
            regex.find(line)?.let { m ->
                val t = parseTime(m.groupValues[1])
                // A lyric line is matched to a translation only on an exact millisecond match.
                // Otherwise the translation is empty.
                LyricLine(t, m.groupValues[2], transMap[t] ?: "")
            }
        }.sortedBy { it.timeMs }
    }

    private fun parseTime(tag: String): Long {
        // The tag is split on both separators. For example, "01:23.45" gives 60000 + 23000 + 45×10
        // = 83450 ms, while "01:23.456" gives 83456. Two fraction digits are hundredths and three
        // are milliseconds.
        val p = tag.split(":", ".")
        if (p.size < 3) return 0L
        return (p[0].toLongOrNull() ?: 0L) * 60_000 +
               (p[1].toLongOrNull() ?: 0L) * 1000 +
               (p[2].toLongOrNull() ?: 0L) * if (p[2].length == 2) 10 else 1
    }
}

/**
 * A null result from `opt` becomes an empty string, so absent fields never become null in models.
 */
private fun str(obj: JsonObject, key: String) = obj.opt(key)?.asString ?: ""

/** 转义 JS 字符串中的特殊字符 */
private fun esc(s: String) = s.replace("'", "\\'").replace("\n", "")
