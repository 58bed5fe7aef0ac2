/*
 * Built-in search across several music platforms, kept as one singleton so the HTTP client, Gson,
 * result cache and id counter are shared. search hands off to searchAndCache, which runs
 * per-platform functions such as searchKugou concurrently, and BuiltinUrlResolver reuses
 * httpClient, gson and postJson. Songs built here carry a platformId of the form platform:id,
 * which the resolver later splits to fetch play URLs and lyrics.
 */
package com.milanix.musicplayer.data.remote

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 内置平台搜索（QQ / 网易云 / 酷我 / 酷狗 / 汽水），各平台的搜索写在同包的扩展函数里。
 */
@Singleton
class LocalMusicSearchService @Inject constructor() {

    /** 关键词|平台 → 结果 */
    internal val searchCache = ConcurrentHashMap<String, List<Song>>()
    /**
     * One OkHttp client for all requests, so connections and threads are pooled across platforms.
     */
    internal val httpClient = OkHttpClient()
    internal val gson = Gson()
    // Seeded from the clock, so ids of songs stored in playlists stay unique after a restart.
    private val idCounter = AtomicLong(System.currentTimeMillis())

    /**
     * coroutineScope makes this call the parent of every per-source task, so it returns only after
     * all of them finish, and cancelling the caller cancels them.
     */
    suspend fun search(keyword: String, platform: String?): List<Song> =
        coroutineScope { searchAndCache(this@LocalMusicSearchService, keyword, platform) }

    /**
     * Thread-safe across concurrent searches; each call gives a distinct value, used in ids such
     * as local_kugou_N.
     */
    internal fun nextId(): Long = idCounter.incrementAndGet()

    /**
     * Form encoding: a space becomes +, and non-ASCII text is UTF-8 percent-encoded.
     */
    internal fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Tags are stripped first, then entities are decoded with &amp; last, so &amp;lt; ends as &lt;
     * rather than <.
     */
    internal fun cleanHtml(s: String): String = s.replace(Regex("<[^>]*>"), "")
        .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim()

    /**
     * The dj check ignores case, so DJ版 matches, as does any name that merely contains those two
     * letters.
     */
    internal fun isKuwoDjOrClip(name: String): Boolean =
        name.lowercase().contains("dj") || name.contains("片段")

    /**
     * Null for a non-2xx response; network errors are thrown to the caller.
     */
    internal fun postJson(url: String, json: String): String? {
        val request = Request.Builder().url(url)
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        return httpClient.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    /** 网易云封面：picId 与固定密钥异或后取 MD5，Base64 后作为路径 */
    internal fun neteaseAlbumCoverUrl(picId: Long): String {
        val key = "3go8&\$8*3*3h0k(2)2"
        val id = picId.toString()
        // Each id character is XORed with the key character at the same position modulo the key
        // length, so an id longer than the key reuses it from the start.
        val bytes = ByteArray(id.length) { (id[it].code xor key[it % key.length].code).toByte() }
        // NO_WRAP keeps the digest on one line, and / and + become _ and - so the result fits in a
        // URL path segment.
        val enc = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(bytes), Base64.NO_WRAP)
            .replace('/', '_').replace('+', '-')
        return "https://p1.music.126.net/$enc/$picId.jpg"
    }

    // ================= 酷狗音乐搜索 =================

    internal suspend fun searchKugou(keyword: String): List<Song> = withContext(Dispatchers.IO) {
        // Fetches only the first page, 50 results at most.
        try {
            val url = "http://mobilecdn.kugou.com/api/v3/search/song?format=json&keyword=${encode(keyword)}&page=1&pagesize=50&showtype=1"
            val body = httpClient.newCall(Request.Builder().url(url).build()).execute()
                .use { it.body?.string() } ?: return@withContext emptyList()
            // Missing data or info yields an empty list; other malformed JSON throws and is caught
            // below.
            val list = gson.fromJson(body, JsonObject::class.java)
                .getAsJsonObject("data")?.getAsJsonArray("info") ?: return@withContext emptyList()
            list.mapNotNull { element ->
                try {
                    val song = element.asJsonObject
                    // Entries without a hash are skipped, because the hash is the id later used to
                    // resolve the play URL.
                    val hash = song.get("hash")?.asString ?: return@mapNotNull null
                    // duration goes from seconds to milliseconds, e.g. 215 gives 215000, and the
                    // cover template's {size} becomes 400.
                    Song(
                        id = "local_kugou_${nextId()}",
                        title = cleanHtml(song.get("songname")?.asString ?: ""),
                        artist = cleanHtml(song.get("singername")?.asString ?: ""),
                        album = song.get("album_name")?.asString ?: "",
                        duration = 1000L * (song.get("duration")?.asInt ?: 0),
                        coverUrl = song.getAsJsonObject("trans_param")?.get("union_cover")?.asString
                            ?.replace("{size}", "400") ?: "",
                        sourceId = "builtin_kugou",
                        platformId = "酷狗音乐:$hash",
                        availableQualities = listOf(MusicQuality.STANDARD, MusicQuality.HIGH)
                    )
                } catch (e: Exception) {
                    // A malformed entry is dropped without losing the rest of the page.
                    null
                }
            }
        } catch (e: Exception) {
            // Any failure ends as an empty list, so in an all-platform search the other sources
            // still contribute.
            Log.w("LocalMusicSearch", "Kugou search error: ${e.message}")
            emptyList()
        }
    }
}
