/*
 * Adapts an LX plugin, reached through LxPluginManager under lxPluginId, to the app's
 * IPluginSource interface so it can serve play URLs, lyrics and covers. Each play-URL or lyric
 * request first resolves a source key from the song. It then turns the song into the JSON
 * music-info object the manager takes, calls the manager with an 8000 ms timeout, and maps the
 * reply back into domain types. Exceptions in those two calls are logged and come back as null or
 * an empty list. Search, playlist import, albums, artists, top lists and recommendations return
 * empty results.
 */
package com.milanix.musicplayer.data.plugin.lx

import android.util.Log
import com.milanix.musicplayer.data.plugin.protocol.IPluginSource
import com.milanix.musicplayer.data.plugin.protocol.SearchType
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
import org.json.JSONArray
import org.json.JSONObject

class LxPluginSourceAdapter(
    private val lxManager: LxPluginManager,
    val lxPluginId: String,
    private val entry: LxPluginEntry,
) : IPluginSource {

    companion object {
        private const val TAG = "LxPluginSource"
    }

    /**
     * Prefixed with "lx_" and cut to the first 12 characters of the entry id, e.g.
     * "abcdefghijklmnop" gives "lx_abcdefghijkl".
     */
    override val pluginId: String = "lx_${entry.id.take(12)}"
    /**
     * Falls back to a fixed name when the plugin's declared name is blank.
     */
    override val pluginName: String = entry.info.name.ifBlank { "LX插件" }
    override val pluginType = PluginType.LX_MUSIC
    /**
     * No search capability is listed, which matches search below always returning an empty
     * SearchResult.
     */
    override val capabilities: Set<PluginCapability> = setOf(
        PluginCapability.GET_PLAY_URL,
        PluginCapability.GET_LYRIC,
        PluginCapability.GET_COVER,
    )

    override suspend fun search(keyword: String, page: Int, type: SearchType): SearchResult {
        return SearchResult()
    }

    override suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl? {
        try {
            val source = findLxSource(song)
            // With no resolvable source key there is nothing to ask the plugin, so null is
            // returned at once.
            if (source.isBlank()) return null
            val musicInfo = buildMusicInfo(song)
            val qualityStr = toLxQuality(quality)
            val result = lxManager.musicUrl(lxPluginId, source, musicInfo, 8000L, qualityStr)
            if (result.url.isNotBlank()) {
                // The PlayUrl carries the requested quality, not one reported by the plugin, and
                // its format is guessed from the URL text.
                return PlayUrl(result.url, quality, guessFormat(result.url))
            }
        } catch (e: Exception) {
            Log.w(TAG, "getPlayUrl failed: ${e.message}")
        }
        return null
    }

    override suspend fun getLyric(song: Song): List<LyricLine> {
        try {
            val source = findLxSource(song)
            if (source.isBlank()) return emptyList()
            val musicInfo = buildMusicInfo(song)
            val result = lxManager.lyric(lxPluginId, source, musicInfo, 8000L)
            if (result.lyric.isNotBlank()) {
                // A translation is only merged when the original lyric is non-blank; a blank lyric
                // falls through to an empty list.
                return parseLrc(result.lyric, result.tlyric)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getLyric failed: ${e.message}")
        }
        return emptyList()
    }

    /**
     * A blank cover URL becomes null rather than an empty string.
     */
    override suspend fun getCover(song: Song): String? = song.coverUrl.ifBlank { null }
    override suspend fun importPlaylist(url: String): Playlist? = null
    override suspend fun getAlbumDetail(albumId: String): Album? = null
    override suspend fun getArtistDetail(artistId: String): Artist? = null
    override suspend fun getTopLists(): List<Playlist> = emptyList()
    override suspend fun getRecommend(): List<Song> = emptyList()

    // Server source first, then the platform prefix of the id, then the first registered source.
    private fun findLxSource(song: Song): String {
        val serverSource = song.extra["server_source"]?.toString() ?: ""
        if (serverSource.isNotBlank()) {
            // When findSourceKey returns null, the lookup goes on to the platform prefix.
            lxManager.findSourceKey(serverSource)?.let { return it }
        }
        val platform = song.platformId
        // Only ids of the form "prefix:rest" carry a source hint; for "abc:123" the key for "abc"
        // is tried.
        if (platform.contains(':')) {
            val sourceId = platform.substringBefore(':')
            lxManager.findSourceKey(sourceId)?.let { return it }
        }
        // An empty string tells getPlayUrl and getLyric that no source is usable.
        return lxManager.sources.firstOrNull()?.key ?: ""
    }

    private fun buildMusicInfo(song: Song): JSONObject {
        val info = JSONObject()
        // Drops everything up to the first colon, so "abc:123" gives "123"; ids without a colon
        // are used whole.
        val rawId = song.platformId.let { if (it.contains(':')) it.substringAfter(':') else it }
        info.put("id", rawId)
        info.put("name", song.title)
        info.put("singer", song.artist)
        info.put("albumName", song.album)
        info.put("songmid", rawId)
        info.put("hash", rawId)
        info.put("mid", rawId)
        val types = JSONArray()
        // A song with no listed qualities is described as having 128k, 320k and flac.
        val qualities = song.availableQualities.ifEmpty {
            listOf(MusicQuality.STANDARD, MusicQuality.HIGH, MusicQuality.LOSSLESS)
        }
        qualities.forEach { q ->
            types.put(JSONObject().put("type", toLxQuality(q)))
        }
        info.put("types", types)
        return info
    }

    /**
     * The when covers every MusicQuality value, so adding one needs a new mapping here.
     */
    private fun toLxQuality(quality: MusicQuality): String = when (quality) {
        MusicQuality.STANDARD -> "128k"
        MusicQuality.HIGH -> "320k"
        MusicQuality.LOSSLESS -> "flac"
        MusicQuality.HI_RES -> "flac24bit"
        MusicQuality.MASTER -> "master"
    }

    /**
     * These are substring matches anywhere in the URL, tried in this order; anything else counts
     * as mp3.
     */
    private fun guessFormat(url: String): String = when {
        url.contains(".flac") -> "flac"
        url.contains(".ape") -> "ape"
        url.contains(".wav") -> "wav"
        else -> "mp3"
    }

    private fun parseLrc(lrc: String, translation: String): List<LyricLine> {
        // Matches two-digit minutes and seconds plus a 2- or 3-digit fraction after '.' or ':';
        // find takes only the first tag on a line, and group 2 is all text after it.
        val regex = Regex("""\[(\d{2}:\d{2}[.:]\d{2,3})](.*)""")
        val transMap = mutableMapOf<Long, String>()
        // Translations are keyed by exact millisecond time, so a repeated time keeps the last
        // line.
        if (translation.isNotBlank()) {
            translation.lines().forEach { line ->
                regex.find(line)?.let { m ->
                    transMap[parseTime(m.groupValues[1])] = m.groupValues[2]
                }
            }
        }
        // Lines without a tag are dropped, each kept line gets the translation at exactly the same
        // time or an empty string, and the list is sorted by time.
        return lrc.lines().mapNotNull { line ->
            regex.find(line)?.let { m ->
                val time = parseTime(m.groupValues[1])
                LyricLine(time, m.groupValues[2], transMap[time] ?: "")
            }
        }.sortedBy { it.timeMs }
    }

    // A two-digit fraction is in centiseconds, a three-digit one in milliseconds.
    private fun parseTime(tag: String): Long {
        // "01:02.50" splits into 01, 02 and 50, giving 60000 + 2000 + 500 = 62500 ms; "01:02.500"
        // gives the same.
        val p = tag.split(":", ".")
        // Fewer than three parts gives time 0, and any part that is not a number counts as 0.
        if (p.size < 3) return 0
        return (p[0].toLongOrNull() ?: 0) * 60000 +
            (p[1].toLongOrNull() ?: 0) * 1000 +
            (p[2].toLongOrNull() ?: 0) * if (p[2].length == 2) 10 else 1
    }
}
