/*
 * Implements IPluginSource for a plugin script by writing small JS call expressions, running them
 * with JsEngine against jsCode and pluginMeta, and turning the returned JSON text into songs,
 * URLs, lyrics and playlists. detectStyle picks one calling convention from substrings of the
 * script and caches it, and search, getPlayUrl and getLyric branch on that choice. If the chosen
 * call fails or yields nothing, search hands over to ForceSearchHelper and getPlayUrl falls back
 * to the script's lx request handler. buildMusicItem and buildLxSongInfo send a song back to the
 * script in the shape each convention reads.
 */
package com.milanix.musicplayer.data.plugin.protocol

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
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
 * Same lookup as in ForceSearchHelper: an absent key or a JSON null yields an empty string.
 */
private fun JsonObject.str(key: String): String = opt(key)?.asString ?: ""

/**
 * Backslashes go first so the later escapes are not doubled; the result is placed inside
 * single-quoted JS arguments, and a newline becomes the two characters backslash and n.
 */
private fun String.esc(): String = replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")

/**
 * Matching is case-sensitive, which is why search and Search are checked separately below.
 */
private fun String.containsAny(vararg keywords: String): Boolean =
    keywords.any { this.contains(it) }

class GenericJsAdapter(
    private val jsEngine: JsEngine,
    private val jsCode: String,
    private val pluginMeta: JsonObject,
    private val gson: Gson
) : IPluginSource {

    /**
     * Prefers platform, then name, then unknown, so a blank platform with name demo gives
     * gen_demo. Every parser in this class prefixes song ids with this value.
     */
    override val pluginId: String = "gen_${pluginMeta.str("platform").ifBlank { pluginMeta.str("name") }.ifBlank { "unknown" }}"
    override val pluginName: String = pluginMeta.str("platform").ifBlank { pluginMeta.str("name") }.ifBlank { "" }
    override val pluginType: PluginType = PluginType.GENERIC

    // Capabilities are guessed from the function names present in the script
    override val capabilities: Set<PluginCapability> by lazy {
        // Matching is by plain substring anywhere in the script text, so a word that appears only
        // in a comment or a string also counts.
        val caps = mutableSetOf<PluginCapability>()
        if (jsCode.containsAny("search", "Search")) caps.add(PluginCapability.SEARCH)
        if (jsCode.containsAny("getMediaSource", "getUrl", "getMusicUrl", "getPlayUrl", "playUrl")) caps.add(PluginCapability.GET_PLAY_URL)
        if (jsCode.containsAny("getLyric", "lyric")) caps.add(PluginCapability.GET_LYRIC)
        if (jsCode.containsAny("", "getCover", "artwork")) caps.add(PluginCapability.GET_COVER)
        if (jsCode.containsAny("importMusicSheet", "getPlaylist", "importPlaylist")) caps.add(PluginCapability.IMPORT_PLAYLIST)
        if (jsCode.containsAny("getTopLists", "getTopList")) caps.add(PluginCapability.GET_TOP_LIST)
        if (jsCode.containsAny("getAlbumInfo", "getAlbumDetail")) caps.add(PluginCapability.GET_ALBUM_DETAIL)
        if (caps.isEmpty()) {
            caps.add(PluginCapability.SEARCH)
            caps.add(PluginCapability.GET_PLAY_URL)
        }
        caps
    }

    /**
     * Holds the result of detectStyle; jsCode never changes, so one detection serves this adapter
     * for its whole life.
     */
    private var detectedStyle: PluginStyle? = null

    private enum class PluginStyle {
        MUSIC_FREE,
        LKUN,
        LX_MUSIC,
        UNKNOWN
    }

    /**
     * The first matching check wins. A script that contains both getMediaSource and musicapi
     * counts as MUSIC_FREE. A script with getUrl, but with no musicapi or getMusicUrl, is LKUN
     * only if it also mentions module.exports; otherwise it is UNKNOWN.
     */
    private fun detectStyle(): PluginStyle {
        detectedStyle?.let { return it }

        val style = when {
            jsCode.contains("getMediaSource") -> PluginStyle.MUSIC_FREE
            jsCode.contains("supportedSearchType") -> PluginStyle.MUSIC_FREE
            jsCode.contains("musicapi") -> PluginStyle.LX_MUSIC
            jsCode.contains("getMusicUrl") -> PluginStyle.LX_MUSIC
            jsCode.contains("getUrl") && jsCode.contains("module.exports") -> PluginStyle.LKUN
            jsCode.contains("module.exports") -> PluginStyle.MUSIC_FREE
            else -> PluginStyle.UNKNOWN
        }
        detectedStyle = style
        return style
    }

    /**
     * The detected style picks one call and one parser. A thrown exception, the UNKNOWN style or
     * an empty song list all fall through to tryMultiSearch.
     */
    override suspend fun search(keyword: String, page: Int, type: SearchType): SearchResult {
        val escapedKeyword = keyword.esc()
        val primaryResult = try {
            when (detectStyle()) {
                PluginStyle.MUSIC_FREE -> {
                    val mfType = when (type) {
                        SearchType.SONG -> "music"
                        SearchType.ALBUM -> "album"
                        SearchType.ARTIST -> "artist"
                        SearchType.PLAYLIST -> "sheet"
                    }
                    val script = "module.exports.search('$escapedKeyword', $page, '$mfType')"
                    // Each style has its own parser because the result shapes differ: data with
                    // isEnd here, list with page counters for LX_MUSIC, and songs or data with
                    // hasMore for LKUN.
                    parseMfSearchResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta))
                }
                PluginStyle.LX_MUSIC -> {
                    val typeStr = when (type) {
                        SearchType.SONG -> "song"
                        SearchType.ALBUM -> "album"
                        SearchType.ARTIST -> "singer"
                        SearchType.PLAYLIST -> "songList"
                    }
                    val script = "musicapi.search('$escapedKeyword', $page, '$typeStr')"
                    parseLxSearchResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta))
                }
                PluginStyle.LKUN -> {
                    val script = "module.exports.search('$escapedKeyword', $page)"
                    parseLkunSearchResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta))
                }
                PluginStyle.UNKNOWN -> null
            }
        } catch (_: Exception) { null }

        // A non-empty page is returned as it is. Otherwise the generic attempts run, and they
        // repeat this style's expression among others because no exclusions are passed.
        if (primaryResult != null && primaryResult.songs.isNotEmpty()) return primaryResult

        return tryMultiSearch(escapedKeyword, page, type)
    }

    private suspend fun tryMultiSearch(keyword: String, page: Int, type: SearchType): SearchResult {
        return ForceSearchHelper.forceSearch(jsEngine, jsCode, pluginId, keyword, page, type, gson, pluginMeta = pluginMeta)
    }

    /**
     * Each style maps quality to its own vocabulary. Exceptions from the primary call, including
     * any thrown inside tryMultiGetUrl for UNKNOWN, become null and lead to the event-handler
     * fallback.
     */
    override suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl? {
        val primaryResult = try {
            when (detectStyle()) {
                PluginStyle.MUSIC_FREE -> {
                    // Only STANDARD and HIGH have their own names; LOSSLESS, HI_RES and MASTER all
                    // request super.
                    val q = when (quality) {
                        MusicQuality.STANDARD -> "standard"
                        MusicQuality.HIGH -> "high"
                        else -> "super"
                    }
                    val musicItem = buildMusicItem(song)
                    val script = "module.exports.getMediaSource($musicItem, '$q')"
                    parseUrlResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta), quality)
                }
                PluginStyle.LX_MUSIC -> {
                    // Only LOSSLESS and MASTER are named; STANDARD, HIGH and HI_RES pass an empty
                    // quality string.
                    val lxQ = when (quality) {
                        MusicQuality.STANDARD -> ""
                        MusicQuality.HIGH -> ""
                        MusicQuality.LOSSLESS -> "flac"
                        MusicQuality.HI_RES -> ""
                        MusicQuality.MASTER -> "master"
                    }
                    val songInfo = buildLxSongInfo(song)
                    val script = "musicapi.getMusicUrl($songInfo, '$lxQ')"
                    parseDirectUrl(jsEngine.evaluateAsync(jsCode, script, pluginMeta), quality)
                }
                PluginStyle.LKUN -> {
                    // STANDARD asks for 128 and HIGH for 320.
                    val qStr = when (quality) {
                        MusicQuality.STANDARD -> "128"
                        MusicQuality.HIGH -> "320"
                        MusicQuality.LOSSLESS -> "flac"
                        MusicQuality.HI_RES -> "hires"
                        MusicQuality.MASTER -> "master"
                    }
                    // This convention takes only the platform id, escaped for the quoted argument.
                    val script = "module.exports.getUrl('${song.platformId.esc()}', '$qStr')"
                    parseDirectUrl(jsEngine.evaluateAsync(jsCode, script, pluginMeta), quality)
                }
                PluginStyle.UNKNOWN -> tryMultiGetUrl(song, quality)
            }
        } catch (_: Exception) { null }

        // A null primary result, whether it comes from parsing or from an exception, still gets
        // one more try through the event handler.
        if (primaryResult != null) return primaryResult

        return tryLxEventGetUrl(song, quality)
    }

    // Tries the known call conventions one after another until one yields a URL
    private suspend fun tryMultiGetUrl(song: Song, quality: MusicQuality): PlayUrl? {
        val musicItem = buildMusicItem(song)

        // Nothing is caught here, so an exception from any call skips the later ones and ends up
        // in getPlayUrl's catch.
        val result1 = jsEngine.evaluateAsync(jsCode, "module.exports.getMediaSource($musicItem, 'standard')", pluginMeta)
        val parsed1 = parseUrlResult(result1, quality)
        if (parsed1 != null) return parsed1

        // Only the getUrl reply may be a bare URL string; the getMediaSource and play replies must
        // be objects with a url field.
        val result2 = jsEngine.evaluateAsync(jsCode, "module.exports.getUrl('${song.platformId.esc()}', '128')", pluginMeta)
        val parsed2 = parseDirectUrl(result2, quality)
        if (parsed2 != null) return parsed2

        val result3 = jsEngine.evaluateAsync(jsCode, "module.exports.play($musicItem)", pluginMeta)
        val parsed3 = parseUrlResult(result3, quality)
        if (parsed3 != null) return parsed3

        return null
    }

    // Fallback through the request handler registered by event-style scripts
    private suspend fun tryLxEventGetUrl(song: Song, quality: MusicQuality): PlayUrl? {
        try {
            // source comes from the song's extra map and is empty when missing. It is used both as
            // the request's second argument and as a field of the info object.
            val source = song.extra["source"] ?: ""
            buildLxSongInfo(song)
            // Same quality mapping as the LX_MUSIC branch of getPlayUrl.
            val lxQ = when (quality) {
                MusicQuality.STANDARD -> ""
                MusicQuality.HIGH -> ""
                MusicQuality.LOSSLESS -> "flac"
                MusicQuality.HI_RES -> ""
                MusicQuality.MASTER -> "master"
            }
            val infoObj = gson.toJson(JsonObject().apply {
                addProperty("songmid", song.platformId)
                addProperty("source", source)
                addProperty("type", lxQ)
            })
            // The && guard skips the call when no request handler is registered.
            val script = "globalThis.lx._handlers.request && globalThis.lx._handlers.request('musicUrl', '${source.esc()}', $infoObj)"
            val result = jsEngine.evaluateAsync(jsCode, script, pluginMeta)
            val trimmed = result.trim().trim()
            // A plain reply starting with http is the URL itself; anything else must be an object
            // with a url field. Unlike parseDirectUrl, a value starting with // is not accepted
            // here.
            if (trimmed.isNotBlank() && trimmed.startsWith("http")) {
                return PlayUrl(trimmed, quality)
            }
            return parseUrlResult(result, quality)
        } catch (_: Exception) { return null }
    }

    /**
     * There is no exception handling at this level, so engine failures reach the caller, while
     * output that cannot be parsed becomes an empty list. UNKNOWN reuses the module.exports call
     * with a full music item.
     */
    override suspend fun getLyric(song: Song): List<LyricLine> {
        return when (detectStyle()) {
            PluginStyle.MUSIC_FREE -> {
                val musicItem = buildMusicItem(song)
                val script = "module.exports.getLyric($musicItem)"
                parseLyricResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta))
            }
            PluginStyle.LX_MUSIC -> {
                val songInfo = buildLxSongInfo(song)
                val script = "musicapi.getLyric($songInfo)"
                parseLyricResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta))
            }
            PluginStyle.LKUN -> {
                val script = "module.exports.getLyric('${song.platformId.esc()}')"
                parseLyricResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta))
            }
            PluginStyle.UNKNOWN -> {
                val musicItem = buildMusicItem(song)
                val script = "module.exports.getLyric($musicItem)"
                parseLyricResult(jsEngine.evaluateAsync(jsCode, script, pluginMeta))
            }
        }
    }

    override suspend fun getCover(song: Song): String? {
        // Answers from the stored coverUrl without calling the script; a blank value becomes null.
        return song.coverUrl.ifBlank { null }
    }


    /**
     * Tries importMusicSheet, which returns an array, and then getPlaylist, which returns an
     * object. A call that yields no songs lets the next one run, but a thrown engine exception
     * ends the import.
     */
    override suspend fun importPlaylist(url: String): Playlist? {
        val escapedUrl = url.esc()

        val script1 = "module.exports.importMusicSheet('${escapedUrl}')"
        val result1 = jsEngine.evaluateAsync(jsCode, script1, pluginMeta)
        val parsed1 = parseMfPlaylistImport(result1)
        if (parsed1 != null) return parsed1

        val script2 = "module.exports.getPlaylist('${escapedUrl}')"
        val result2 = jsEngine.evaluateAsync(jsCode, script2, pluginMeta)
        val parsed2 = parseLkunPlaylist(result2)
        if (parsed2 != null) return parsed2

        return null
    }

    /**
     * These operations are not attempted for generic scripts; they return null or empty without
     * running any script code.
     */
    override suspend fun getAlbumDetail(albumId: String): Album? = null
    override suspend fun getArtistDetail(artistId: String): Artist? = null
    override suspend fun getTopLists(): List<Playlist> = emptyList()
    override suspend fun getRecommend(): List<Song> = emptyList()

    /**
     * Serializes the song as JSON, which is spliced into the script as a JS object-literal
     * argument. Extra entries are added last, and addProperty replaces an existing key, so a title
     * or artist stored in extra overrides the Song field of the same name.
     */
    private fun buildMusicItem(song: Song): String {
        return gson.toJson(JsonObject().apply {
            addProperty("", song.platformId)
            addProperty("title", song.title)
            addProperty("artist", song.artist)
            addProperty("album", song.album)
            addProperty("artwork", song.coverUrl)
            // platform carries this adapter's pluginName, not the song's sourceId.
            addProperty("platform", pluginName)
            song.extra.forEach { (key, value) ->
                addProperty(key, value)
            }
        })
    }

    /**
     * Uses the field names that parseLxSearchResult reads back: name, singer, albumName and
     * songmid. source is the song's sourceId unless extra holds a source key, which overrides it.
     */
    private fun buildLxSongInfo(song: Song): String {
        return gson.toJson(JsonObject().apply {
            addProperty("name", song.title)
            addProperty("singer", song.artist)
            addProperty("albumName", song.album)
            addProperty("songmid", song.platformId)
            addProperty("source", song.sourceId)
            song.extra.forEach { (k, v) -> addProperty(k, v) }
        })
    }

    /**
     * A missing isEnd counts as the last page, so hasMore is false. Items are mapped without a
     * per-item guard, so one entry that is not an object empties the whole page through the outer
     * catch.
     */
    private fun parseMfSearchResult(json: String): SearchResult {
        return try {
            val root = gson.fromJson(json, JsonObject::class.java)
            if (root.has("error")) return SearchResult()
            val isEnd = root.opt("isEnd")?.asBoolean ?: true
            val dataArr = root.getAsJsonArray("data") ?: JsonArray()
            val songs = dataArr.map { el ->
                val o = el.asJsonObject
                Song(
                    id = "${pluginId}_${o.str("")}",
                    title = o.str("title").ifBlank { o.str("name") },
                    artist = o.str("artist").ifBlank { o.str("singer") },
                    album = o.str("album"),
                    duration = o.opt("duration")?.asLong ?: 0,
                    coverUrl = o.str("artwork").ifBlank { o.str("cover") },
                    sourceId = pluginId,
                    platformId = o.str(""),
                    extra = o.buildExtraMap()
                )
            }
            SearchResult(songs, hasMore = !isEnd)
        } catch (_: Exception) { SearchResult() }
    }

    /**
     * interval is multiplied by 1000, so 180 gives 180000. No extra map is built, so this parser
     * passes no leftover fields on.
     */
    private fun parseLxSearchResult(json: String): SearchResult {
        return try {
            val root = gson.fromJson(json, JsonObject::class.java)
            if (root.has("error")) return SearchResult()
            val list = root.getAsJsonArray("list") ?: JsonArray()
            val songs = list.map { el ->
                val o = el.asJsonObject
                Song(
                    id = "${pluginId}_${o.str("songmid")}",
                    title = o.str("name"),
                    artist = o.str("singer"),
                    album = o.str("albumName"),
                    duration = (o.opt("interval")?.asLong ?: 0) * 1000,
                    coverUrl = o.str("img"),
                    sourceId = pluginId,
                    platformId = o.str("songmid")
                )
            }
            // Both counters default to 1, so a response without them reports no more pages;
            // allPage 4 with page 2 reports more.
            val allPage = root.opt("allPage")?.asInt ?: 1
            val page = root.opt("page")?.asInt ?: 1
            SearchResult(songs, hasMore = allPage > page)
        } catch (_: Exception) { SearchResult() }
    }

    private fun parseLkunSearchResult(json: String): SearchResult {
        return try {
            val root = gson.fromJson(json, JsonObject::class.java)
            if (root.has("error")) return SearchResult()
            // songs is checked before data; with neither present, the page is empty rather than an
            // error.
            val dataArr = root.getAsJsonArray("songs")
                ?: root.getAsJsonArray("data")
                ?: JsonArray()
            val songs = dataArr.map { el ->
                val o = el.asJsonObject
                Song(
                    id = "${pluginId}_${o.str("")}",
                    title = o.str("name").ifBlank { o.str("title") },
                    artist = o.str("artist").ifBlank { o.str("singer") },
                    album = o.str("album"),
                    duration = o.opt("duration")?.asLong ?: 0,
                    coverUrl = o.str("cover").ifBlank { o.str("") },
                    sourceId = pluginId,
                    platformId = o.str("")
                )
            }
            SearchResult(songs, hasMore = root.opt("hasMore")?.asBoolean ?: false)
        } catch (_: Exception) { SearchResult() }
    }

    /**
     * Accepts only a JSON object with a non-blank url string. A bare string, a non-object or a
     * null url all give null, either through the catch or through the blank check.
     */
    private fun parseUrlResult(json: String, quality: MusicQuality): PlayUrl? {
        return try {
            val root = gson.fromJson(json, JsonObject::class.java)
            val url = root.get("url")?.asString
            if (url.isNullOrBlank()) null else PlayUrl(url, quality)
        } catch (_: Exception) { null }
    }

    /**
     * After trimming, text starting with http (which covers https) or with // is used directly.
     * Anything else is parsed, untrimmed, as an object with a url field.
     */
    private fun parseDirectUrl(raw: String, quality: MusicQuality): PlayUrl? {
        val trimmed = raw.trim().trim()
        if (trimmed.isNotBlank() && (trimmed.startsWith("http") || trimmed.startsWith("//"))) {
            return PlayUrl(trimmed, quality)
        }
        return parseUrlResult(raw, quality)
    }

    /**
     * Without lyric text the result is empty. A translation under translation or tlyric is
     * optional and defaults to empty.
     */
    private fun parseLyricResult(json: String): List<LyricLine> {
        return try {
            val root = gson.fromJson(json, JsonObject::class.java)
            val lrc = root.get("")?.asString
                ?: root.get("lyric")?.asString
                ?: root.get("")?.asString
                ?: return emptyList()
            val trans = root.get("translation")?.asString
                ?: root.get("tlyric")?.asString
                ?: ""
            parseLrc(lrc, trans)
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Expects a top-level JSON array. An object or empty input gives null, so importPlaylist can
     * try the next convention.
     */
    private fun parseMfPlaylistImport(json: String): Playlist? {
        return try {
            val arr = gson.fromJson(json, JsonArray::class.java) ?: return null
            val songs = arr.map { el ->
                val o = el.asJsonObject
                Song(
                    id = "${pluginId}_${o.str("")}",
                    title = o.str("title").ifBlank { o.str("name") },
                    artist = o.str("artist").ifBlank { o.str("singer") },
                    album = o.str("album"),
                    coverUrl = o.str("artwork").ifBlank { o.str("cover") },
                    sourceId = pluginId,
                    platformId = o.str(""),
                    extra = o.buildExtraMap()
                )
            }
            // An empty array also gives null. The id is derived from the current time in
            // milliseconds, and the name is left blank.
            if (songs.isEmpty()) null
            else Playlist(
                id = "import_${System.currentTimeMillis()}",
                name = "",
                songs = songs
            )
        } catch (_: Exception) { null }
    }

    /**
     * Takes the name from name and the songs from songs or data; if neither array is present, or
     * the array is empty, the result is null.
     */
    private fun parseLkunPlaylist(json: String): Playlist? {
        return try {
            val root = gson.fromJson(json, JsonObject::class.java)
            val name = root.str("name").ifBlank { "" }
            val songsArr = root.getAsJsonArray("songs")
                ?: root.getAsJsonArray("data")
                ?: return null
            val songs = songsArr.map { el ->
                val o = el.asJsonObject
                Song(
                    id = "${pluginId}_${o.str("")}",
                    title = o.str("name").ifBlank { o.str("title") },
                    artist = o.str("artist").ifBlank { o.str("singer") },
                    sourceId = pluginId,
                    platformId = o.str("")
                )
            }
            if (songs.isEmpty()) null
            else Playlist(id = "gen_import_${System.currentTimeMillis()}", name = name, songs = songs)
        } catch (_: Exception) { null }
    }

    // Keeps the primitive fields that are not already mapped onto Song
    private fun JsonObject.buildExtraMap(): Map<String, String> {
        // Unlike the ForceSearchHelper version, keys such as songmid, img, pic and interval are
        // not skipped here, so they stay in extra. Only primitives are kept; arrays, objects and
        // JSON nulls are dropped.
        val skipKeys = setOf("", "title", "artist", "album", "artwork", "duration", "name", "singer", "cover")
        return this.entrySet().associate { it.key to it.value }
            .filter { (key, value) -> key !in skipKeys && value.isJsonPrimitive }
            .mapValues { (_, value) -> value.asString }
    }

    /**
     * Translations are keyed by their time in milliseconds, so each lyric line gets the
     * translation with exactly the same timestamp, or empty text. Unmatched lines are dropped, and
     * the result is ordered by time.
     */
    private fun parseLrc(lrc: String, translation: String): List<LyricLine> {
        val linePattern = Regex("")
        val transMap = mutableMapOf<Long, String>()
        if (translation.isNotBlank()) {
            translation.lines().forEach { line ->
                linePattern.find(line)?.let { m ->
                    transMap[parseTime(m.groupValues[1])] = m.groupValues[2]
                }
            }
        }
        return lrc.lines().mapNotNull { line ->
            linePattern.find(line)?.let { m ->
                val time = parseTime(m.groupValues[1])
                LyricLine(time, m.groupValues[2], transMap[time] ?: "")
            }
        }.sortedBy { it.timeMs }
    }

    // Converts an "mm:ss.xx" or "mm:ss.xxx" tag to milliseconds
    private fun parseTime(tag: String): Long {
        // The tag is split on both separators, so 01:23.45 gives 60000 + 23000 + 45 x 10 = 83450,
        // while 01:23.456 gives 83456. Fewer than three parts gives 0, and any part that cannot be
        // parsed counts as 0.
        val p = tag.split(":", ".")
        if (p.size < 3) return 0
        return (p[0].toLongOrNull() ?: 0) * 60000 +
               (p[1].toLongOrNull() ?: 0) * 1000 +
               (p[2].toLongOrNull() ?: 0) * (if (p[2].length == 2) 10 else 1)
    }
}
