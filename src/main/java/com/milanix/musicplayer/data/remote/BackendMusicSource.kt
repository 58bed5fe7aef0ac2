/*
 * Implements a song-only music source that searches a local index first and falls back to a
 * backend HTTP API. Play URLs go through a three-step chain: loaded LX plugins with quality
 * fallback, then a built-in resolver for "platform:id" IDs, then the backend. Lyrics use the
 * built-in resolver first and otherwise parse the backend's LRC text with parseLrc. Two mutable
 * properties, lxPluginManager and currentSource, are set from outside after injection. Backend
 * songs keep their raw id in platformId and their platform in extra "server_source", which the URL
 * and lyric paths use to rebuild the platform-prefixed id.
 */
package com.milanix.musicplayer.data.remote

import android.util.Log

import com.milanix.musicplayer.data.plugin.lx.LxPluginManager
import com.milanix.musicplayer.data.plugin.protocol.IPluginSource
import com.milanix.musicplayer.data.plugin.protocol.SearchType
import com.milanix.musicplayer.data.remote.api.MusicApi
import com.milanix.musicplayer.data.remote.dto.MusicItemDto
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

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Singleton
class BackendMusicSource @Inject constructor(
    private val musicApi: MusicApi,
    private val tokenManager: TokenManager,
    private val apiConfig: ApiConfig,
    private val urlResolver: BuiltinUrlResolver,
    private val localSearchService: LocalMusicSearchService,
) : IPluginSource {

    companion object {
        private const val TAG = "BackendMusicSource"
    }

    /**
     * Also written as sourceId into every Song built by toSong, tying backend results back to this
     * source.
     */
    override val pluginId = "backend_server"
    override val pluginName = "服务端"
    override val pluginType = PluginType.GENERIC
    /**
     * Only these three capabilities are declared; the album, artist, playlist, top-list and
     * recommend methods below return null or empty.
     */
    override val capabilities = setOf(
        PluginCapability.SEARCH,
        PluginCapability.GET_PLAY_URL,
        PluginCapability.GET_LYRIC,
    )

    /** LX 插件管理器，用于获取播放 URL */
    var lxPluginManager: LxPluginManager? = null

    /**
     * 当前搜索平台 ID，传给本地搜索和后端 API 搜索。
     */
    var currentSource: String? = null

    /**
     * Returns true without checking the network or the backend.
     */
    suspend fun isAvailable(): Boolean = true // 始终可用

    /** 获取服务端可用搜索源 */
    suspend fun getBackendSources(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        try {
            // Returns (id, name) pairs; a non-2xx response, a null body or any exception all yield
            // an empty list.
            val resp = musicApi.getSources()
            if (resp.isSuccessful) resp.body()?.map { it.id to it.name } ?: emptyList() else emptyList()
        } catch (_: Exception) { emptyList() }
    }

    override suspend fun search(keyword: String, page: Int, type: SearchType): SearchResult =
        withContext(Dispatchers.IO) {
            try {
                // Album, artist and playlist searches are not supported here and get an empty
                // SearchResult.
                if (type != SearchType.SONG) return@withContext SearchResult()

                // ── 1. 尝试本地搜索 ──────────
                val localResults = try {
                    // A failing local search is treated like an empty one, so control moves on to
                    // the backend.
                    localSearchService.search(keyword, currentSource)
                } catch (e: Exception) {
                    Log.w(TAG, "Local search failed: ${e.message}")
                    emptyList()
                }

                if (localResults.isNotEmpty()) {
                    Log.d(TAG, "Local search returned ${localResults.size} results for: $keyword")
                    // Pages are 1-based, as in searchPlatform. Example: 70 local results, page 3
                    // gives offset 60, 10 songs, hasMore false since 70 is not above 70.
                    val offset = (page - 1) * 30
                    val paged = localResults.drop(offset).take(30)
                    return@withContext SearchResult(
                        songs = paged,
                        hasMore = localResults.size > offset + paged.size,
                        page = page,
                    )
                }

                // 本地为空 → fallback 后端
                Log.d(TAG, "Local search empty, trying backend API for: $keyword")

                // ── 2. 调后端 API 搜索 ─────────────────────────────────────
                val limit = 30
                // The page number is passed to the backend unchanged; hasMore compares total with
                // page*limit, e.g. total 75 gives true on page 2 (75 > 60) and false on page 3 (75
                // > 90).
                val response = musicApi.search(keyword, page, limit, currentSource)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        val songs = body.data.map { it.toSong() }
                        return@withContext SearchResult(
                            songs = songs,
                            hasMore = body.total > (page * limit),
                            page = page,
                        )
                    }
                }
                // A non-2xx response or a null body gives an empty result, the same as an
                // exception.
                SearchResult()
            } catch (_: Exception) {
                SearchResult()
            }
        }

    /**
     * 规范化 LX 插件的品质标识。
     * 不同插件可能用不同的 key（如 "master" vs "jm" vs "atmos_plus" vs "atmosPlus" vs "atmos"），
     * 统一映射到内部标准化 key，便于匹配插件声明的品质。
     */
    private fun normalizeLxQuality(raw: String): String {
        // Unknown keys pass through trimmed and lowercased, e.g. " WAV " becomes "wav", which then
        // matches the "wav" entry of lxFallbackPriority.
        return when (raw.trim().lowercase()) {
            "master", "jm" -> "master"
            "atmos_plus", "atmos+", "atmosplus" -> "atmos_plus"
            "atmos", "dolby" -> "atmos"
            "flac32bit", "flac32", "32bit" -> "flac32bit"
            "flac24bit", "flac24", "24bit", "hires", "hr" -> "flac24bit"
            "flac", "sq", "lossless" -> "flac"
            "320k", "320kbps", "320", "high", "exhigh" -> "320k"
            "128k", "128kbps", "128", "standard", "normal", "low" -> "128k"
            else -> raw.trim().lowercase()
        }
    }

    /**
     * 将内部 MusicQuality 枚举映射为 LX 插件使用的 quality key。
     */
    private fun qualityToLxKey(quality: MusicQuality): String = when (quality) {
        MusicQuality.STANDARD -> "128k"
        MusicQuality.HIGH -> "320k"
        MusicQuality.LOSSLESS -> "flac"
        // The backend request in getPlayUrl sends "hires" for HI_RES instead; normalizeLxQuality
        // maps both to "flac24bit".
        MusicQuality.HI_RES -> "flac24bit"
        MusicQuality.MASTER -> "master"
    }

    /**
     * LX 品质回退优先级（标准化 key，从高到低）：
     *   master > flac32bit > wav > atmos_plus > atmos > flac24bit > flac > 320k > 128k
     *
     * buildQualityAttempts 遍历此列表，确保高品质失败时自动回退到低品质。
     */
    private val lxFallbackPriority = listOf(
        "master",        // 母带
        "flac32bit",     // 32-bit
        "wav",           // 无损 WAV
        "atmos_plus",    // Dolby Atmos Plus
        "atmos",         // Dolby Atmos
        "flac24bit",     // Hi-Res FLAC (24-bit)
        "flac",          // 无损 FLAC
        "320k",          // 320kbps
        "128k",          // 128kbps 标准
    )

    /**
     * 生成当前请求品质及向下兼容的品质尝试列表。
     * 第一个品质失败时，依次尝试下一档较低品质，确保不会因为单个品质不可用导致整首歌无 URL。
     */
    private fun buildQualityAttempts(requestedKey: String, sourceKey: String): List<String> {
        // Without a plugin manager the source's declared qualities are unknown, so only the
        // requested key and the two common lower tiers are tried.
        val lxMgr = lxPluginManager ?: return listOf(requestedKey, "320k", "128k")
        val requestedNormalized = normalizeLxQuality(requestedKey)
        // An unknown requested key gets rank Int.MAX_VALUE, so the filter below keeps no declared
        // quality as "lower".
        val requestedPriority = lxFallbackPriority.indexOf(requestedNormalized).let {
            if (it >= 0) it else Int.MAX_VALUE
        }

        // Pairs are (normalized, raw); distinctBy keeps the first raw spelling for each normalized
        // key, so the plugin's own spelling is what gets sent.
        val normalizedQualities = lxMgr.getSourceQualities(sourceKey)
            .map { normalizeLxQuality(it) to it }
            .distinctBy { it.first }

        // A linked set keeps insertion order, which is the attempt order, and silently drops
        // repeated keys.
        val attempts = linkedSetOf<String>()
        // The requested key is tried first even when the source does not declare it.
        attempts += requestedKey

        val exact = normalizedQualities.firstOrNull { it.first == requestedNormalized }?.second
        if (exact != null) attempts += exact

        // Keeps declared qualities ranked at or below the requested one; declared keys missing
        // from the priority table are left out here.
        val lowerQualities = normalizedQualities
            .filter { lxFallbackPriority.indexOf(it.first).let { idx -> idx >= 0 && idx >= requestedPriority } }
            .sortedBy { lxFallbackPriority.indexOf(it.first) }

        lowerQualities.forEach { (_, raw) -> attempts += raw }

        // When nothing ranks at or below the request, every declared quality is tried by rank;
        // keys missing from the table have index -1 and sort first.
        if (lowerQualities.isEmpty()) {
            normalizedQualities
                .sortedBy { lxFallbackPriority.indexOf(it.first) }
                .forEach { (_, raw) -> attempts += raw }
        }

        // 请求品质不在优先级表中时，遍历整张表
        val fallbackStart = lxFallbackPriority.indexOf(requestedNormalized)
            .takeIf { it >= 0 }
            ?: 0
        // Walks the table from the requested rank downward, using the source's raw spelling when
        // declared and the normalized key otherwise.
        lxFallbackPriority.drop(fallbackStart).forEach { norm ->
            attempts += normalizedQualities.firstOrNull { it.first == norm }?.second ?: norm
        }

        attempts += "320k"
        attempts += "128k"

        // Example: request "flac", source declares ["128k", "FLAC", "320k"]; the set becomes flac,
        // FLAC, 320k, 128k, and the table walk and the final additions add nothing new, so four
        // attempts result. At most five attempts are kept.
        return attempts.filter { it.isNotBlank() }.distinct().take(5)
    }

    // 第一步：LX 插件获取播放 URL
    private suspend fun tryLxPluginUrl(song: Song, quality: MusicQuality): PlayUrl? {
        // Returning null here lets getPlayUrl continue with the built-in resolver and the backend.
        val lxMgr = lxPluginManager ?: run {
            Log.w(TAG, "tryLxPluginUrl: lxPluginManager is NULL")
            return null
        }
        val pluginCount = lxMgr.pluginCount()
        if (pluginCount == 0) {
            Log.w(TAG, "tryLxPluginUrl: no LX plugins loaded (pluginCount=0)")
            return null
        }
        Log.d(TAG, "tryLxPluginUrl: $pluginCount plugin(s) loaded, sources=${lxMgr.sources.map { it.key }}")

        return try {
            // 优先用 platformId（平台原生 ID），为空时用 id
            val rawId = song.platformId.ifBlank { song.id }

            // With no "platform:" prefix the platform comes from extra "server_source", falling
            // back to an empty string that findSourceKey must reject.
            val serverPlatform = if (rawId.contains(':')) rawId.substringBefore(':') else {
                song.extra["server_source"] ?: ""
            }
            val sourceKey = lxMgr.findSourceKey(serverPlatform)
            if (sourceKey == null) {
                Log.w(TAG, "tryLxPluginUrl: no source key for platform='$serverPlatform'")
                return null  // 没有插件支持此平台
            }

            // Plain ids are used whole; prefixed ids lose the platform part, e.g. "kw:123" gives
            // "123".
            val songIdStr = if (rawId.contains(':')) rawId.substringAfter(':') else rawId

            Log.d(TAG, "tryLxPluginUrl: source=$sourceKey, id=$songIdStr, song=${song.title}")

            // The same id is put under both "id" and "songmid".
            val musicInfo = JSONObject().apply {
                put("id", songIdStr)
                put("name", song.title)
                put("singer", song.artist)
                put("albumName", song.album)
                put("songmid", songIdStr)
                put("artists", JSONArray().put(JSONObject().put("name", song.artist)))
            }

            val requestedQualityKey = qualityToLxKey(quality)
            val qualityAttempts = buildQualityAttempts(requestedQualityKey, sourceKey)
            Log.d(TAG, "tryLxPluginUrl: quality attempts=$qualityAttempts")

            // Attempts run one after another; the first non-blank URL wins and ends the whole
            // method.
            qualityAttempts.forEachIndexed { index, attemptQuality ->
                try {
                    // Each attempt gets its own copy parsed from the JSON text, so changes made to
                    // the object during one call do not carry into the next.
                    val musicInfoClone = JSONObject(musicInfo.toString())
                    val result = lxMgr.musicUrl(
                        sourceKey,
                        musicInfoClone,
                        8000L,  // 8 秒超时
                        attemptQuality,
                    )
                    // A blank URL counts as a failed attempt and the loop moves to the next
                    // quality.
                    if (result.url.isNotBlank()) {
                        if (index > 0) {
                            Log.d(TAG, "tryLxPluginUrl: 品质回退 $requestedQualityKey -> $attemptQuality")
                        }
                        Log.d(TAG, "LX plugin URL success: ${result.url.take(100)}")
                        // The returned PlayUrl carries the quality of the attempt that produced
                        // the URL; a key with no MusicQuality of its own keeps the requested one.
                        val actual = MusicQuality.entries.firstOrNull { qualityToLxKey(it) == normalizeLxQuality(attemptQuality) } ?: quality
                        return PlayUrl(result.url, actual, guessFormat(result.url))
                    }
                } catch (qe: Exception) {
                    // A per-attempt failure is only logged, so one broken quality does not stop
                    // the lower ones from being tried.
                    Log.w(TAG, "tryLxPluginUrl quality=$attemptQuality failed: ${qe.message}")
                }
            }

            Log.w(TAG, "tryLxPluginUrl: all quality attempts failed")
            null
        } catch (e: Exception) {
            // Reached only by failures outside the per-attempt try, such as findSourceKey or
            // building the JSON throwing.
            Log.w(TAG, "tryLxPluginUrl EXCEPTION: ${e.message}", e)
            null
        }
    }

    /**
     * Matches anywhere in the lowercased URL, query string included, in this order; ".mflac" and
     * ".flac" win over later checks, and a URL with none of these yields "mp3".
     */
    private fun guessFormat(url: String): String = when {
        url.lowercase().let { it.contains(".mflac") || it.contains(".flac") } -> "flac"
        url.lowercase().contains(".ape") -> "ape"
        url.lowercase().contains(".wav") -> "wav"
        url.lowercase().contains(".ogg") -> "ogg"
        url.lowercase().contains(".m4a") -> "m4a"
        url.lowercase().contains(".aac") -> "aac"
        else -> "mp3"
    }

    /**
     * Same flow as search but with an explicit platform id, no search-type check, and
     * currentSource ignored.
     */
    suspend fun searchPlatform(keyword: String, page: Int, platformId: String): SearchResult =
        withContext(Dispatchers.IO) {
            try {
                val limit = 30

                // ── 1. 尝试本地搜索 ──────────────────────────────────────
                try {
                    val localResults = localSearchService.search(keyword, platformId)
                    if (localResults.isNotEmpty()) {
                        // Pages are 1-based, as in search(). Page 0 gives a negative drop
                        // count, which throws; the catch logs it and falls through to the backend.
                        val offset = (page - 1) * limit
                        // hasMore here is computed from page*limit, e.g. 70 local results give
                        // true on page 2 (70 > 60) and false on page 3 (70 > 90).
                        val paged = localResults.drop(offset).take(limit)
                        return@withContext SearchResult(
                            songs = paged,
                            hasMore = localResults.size > page * limit,
                            page = page,
                        )
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Local search($platformId) failed: ${e.message}")
                }

                // ── 2. 调后端 API 搜索 ─────────────────────────────────
                val response = musicApi.search(keyword, page, limit, platformId)
                // Non-2xx responses and null bodies give an empty result; an exception anywhere is
                // caught below with the same outcome.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        val songs = body.data.map { it.toSong() }
                        SearchResult(songs = songs, hasMore = body.total > (page * limit), page = page)
                    } else SearchResult()
                } else SearchResult()
            } catch (_: Exception) {
                SearchResult()
            }
        }

    override suspend fun getPlayUrl(song: Song, quality: MusicQuality): PlayUrl? {
        // Backend songs have platformId set, so this is usually the raw server id rather than the
        // "srv_" id.
        val rawId = song.platformId.ifBlank { song.id }

        // ── 第一步：本地 LX 插件 ──
        tryLxPluginUrl(song, quality)?.let { return it }

        // ── 第二步：内置解析器（仅限 "平台:ID" 形式的 ID） ──
        // 注意：currentSource 只控制搜索起源，不影响播放 URL
        if (rawId.contains(':')) {
            // A null from the resolver falls through to the backend rather than ending the lookup.
            urlResolver.getPlayUrl(rawId, quality)?.let { return it }
        }

        // ── 第三步：后端解析 ──
        return withContext(Dispatchers.IO) {
            try {
                // Uses the backend's own quality names, which differ from qualityToLxKey only for
                // HI_RES.
                val qualityStr = when (quality) {
                    MusicQuality.STANDARD -> "128k"
                    MusicQuality.HIGH -> "320k"
                    MusicQuality.LOSSLESS -> "flac"
                    MusicQuality.HI_RES -> "hires"
                    MusicQuality.MASTER -> "master"
                }
                // The backend receives the id as-is, with or without a platform prefix.
                val response = musicApi.getMusicUrl(rawId, qualityStr)
                if (response.isSuccessful) {
                    val body = response.body()
                    val url = body?.url
                    if (!url.isNullOrBlank()) {
                        // The PlayUrl reports the requested quality, since the backend response is
                        // not checked for the quality it served; format defaults to "mp3".
                        PlayUrl(url, quality, body?.format ?: "mp3")
                    } else null
                } else null
            } catch (_: Exception) {
                null
            }
        }
    }

    override suspend fun getLyric(song: Song): List<LyricLine> {
        val rawId = song.platformId.ifBlank { song.id }
        val serverSource = song.extra["server_source"]
        // Rebuilds a prefixed id for the built-in resolver, e.g. platformId "123" with
        // server_source "kw" gives "kw:123".
        val fullId = if (serverSource != null && !rawId.contains(':'))
            "$serverSource:$rawId"
        else rawId

        // 内置解析优先，不管 currentSource 是什么
        if (fullId.contains(':')) {
            // An empty lyric list from the resolver is treated as a miss and falls through to the
            // backend.
            val result = urlResolver.getLyric(fullId)
            if (result.isNotEmpty()) return result
        }

        // 后端 fallback
        return withContext(Dispatchers.IO) {
            try {
                // The backend is queried with rawId, not the rebuilt fullId.
                val response = musicApi.getLyric(rawId)
                if (response.isSuccessful) {
                    val body = response.body()
                    val lyric = body?.lyric ?: return@withContext emptyList()
                    // The translation is optional; an empty string makes parseLrc skip the
                    // translation map.
                    val translation = body?.tlyric ?: ""
                    return@withContext parseLrc(lyric, translation)
                }
                emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    override suspend fun getCover(song: Song): String? {
        // Only the cover URL already on the song is used; no lookup is made.
        return song.coverUrl.takeIf { it.isNotBlank() }
    }

    /**
     * These unsupported features return null or empty so callers can treat them as "nothing
     * found".
     */
    override suspend fun importPlaylist(url: String): Playlist? = null
    override suspend fun getAlbumDetail(albumId: String): Album? = null
    override suspend fun getArtistDetail(artistId: String): Artist? = null
    override suspend fun getTopLists(): List<Playlist> = emptyList()
    override suspend fun getRecommend(): List<Song> = emptyList()

    /**
     * id gets a "srv_" prefix while platformId keeps the bare server id; songs without a quality
     * list are assumed to offer STANDARD and HIGH.
     */
    private fun MusicItemDto.toSong() = Song(
        id = "srv_$id",
        title = title,
        artist = artist,
        album = album ?: "",
        duration = duration?.toLong() ?: 0L,
        coverUrl = cover ?: "",
        sourceId = pluginId,
        platformId = id,
        availableQualities = qualities?.map { MusicQuality.fromString(it.quality) } ?: listOf(MusicQuality.STANDARD, MusicQuality.HIGH),
        extra = mapOf("server_source" to source),
    )
}

/**
 * Builds timed lyric lines sorted by time, attaching the translation whose timestamp matches
 * exactly.
 */
internal fun parseLrc(lrc: String, translation: String): List<LyricLine> {
    // Only the first timestamp of a line is read; in "[00:01.00][00:05.00]text" the second tag
    // stays in the text. Lines without an mm:ss tag, such as metadata tags, are dropped.
    val regex = Regex("\\[(\\d{2}:\\d{2}[.:]\\d{2,3})](.*)")
    // Translations are keyed by milliseconds, so a translated line pairs with a lyric line only
    // when both tags parse to the same value.
    val tMap = mutableMapOf<Long, String>()
    if (translation.isNotBlank()) {
        translation.lines().forEach { line ->
            regex.find(line)?.let { tMap[parseTime(it.groupValues[1])] = it.groupValues[2] }
        }
    }
    return lrc.lines().mapNotNull { line ->
        val match = regex.find(line) ?: return@mapNotNull null
        val time = parseTime(match.groupValues[1])
        LyricLine(time, match.groupValues[2], tMap[time] ?: "")
    }.sortedBy { it.timeMs }
}

private fun parseTime(tag: String): Long {
    val parts = tag.split(":", ".")
    // Example: "01:23.45" gives 1*60000 + 23*1000 + 45*10 = 83450 ms, while "01:23.456" gives
    // 83456 ms; a two-digit fraction is hundredths and a three-digit one is milliseconds.
    return if (parts.size >= 3) {
        (parts[0].toLongOrNull() ?: 0) * 60000 + (parts[1].toLongOrNull() ?: 0) * 1000 +
                (parts[2].toLongOrNull() ?: 0) * if (parts[2].length == 2) 10 else 1
    } else 0L
}
