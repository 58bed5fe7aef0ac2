/*
 * Resolves play URLs and lyrics straight from platform endpoints for ids of the form platform:id,
 * such as the platformId strings the search code builds. Both public calls switch to the IO
 * dispatcher because getText makes blocking OkHttp calls, and both turn any exception into null or
 * an empty list so the caller can fall back.
 */
package com.milanix.musicplayer.data.remote

import android.util.Base64
import com.google.gson.JsonObject
import com.milanix.musicplayer.domain.model.LyricLine
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.PlayUrl
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 内置解析器：按 "平台:ID" 形式的 ID 直接向平台取播放地址和歌词。
 * 取不到时返回 null / 空列表，由调用方回退到后端。
 */
@Singleton
class BuiltinUrlResolver @Inject constructor(
    private val service: LocalMusicSearchService
) {

    suspend fun getPlayUrl(fullId: String, quality: MusicQuality): PlayUrl? = withContext(Dispatchers.IO) {
        try {
            // Example: netease:123 splits into platform netease and id 123; without a colon both
            // halves are the whole string, which matches no platform and yields null.
            val id = fullId.substringAfter(':')
            // Lowercasing lets NetEase or QQ音乐 match; the Chinese names are unaffected.
            val url = when (fullId.substringBefore(':').lowercase()) {
                "网易云", "netease" -> "https://music.163.com/song/media/outer/url?id=$id.mp3"
                "酷我音乐", "kuwo" -> getText("http://antiserver.kuwo.cn/anti.s?type=convert_url&format=mp3&response=url&rid=MUSIC_$id")
                "酷狗音乐", "kugou" -> getJson("http://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash=$id")?.get("url")?.asString
                "qq", "qq音乐" -> {
                    // Gson encodes the id, so it goes into the request body as a properly quoted
                    // JSON string.
                    val payload = """{"req_0":{"module":"vkey.GetVkeyServer","method":"CgiGetVkey","param":{"guid":"0","songmid":[${service.gson.toJson(id)}],"songtype":[0],"uin":"0","platform":"20"}}}"""
                    val data = service.postJson("https://u.y.qq.com/cgi-bin/musicu.fcg", payload)
                        ?.let { service.gson.fromJson(it, JsonObject::class.java) }
                        ?.getAsJsonObject("req_0")?.getAsJsonObject("data")
                    val purl = data?.getAsJsonArray("midurlinfo")?.firstOrNull()?.asJsonObject?.get("purl")?.asString
                    // A blank purl means no playable file; otherwise the first sip host is put in
                    // front of it, or a default stream host when sip is absent.
                    if (purl.isNullOrBlank()) null
                    else (data?.getAsJsonArray("sip")?.firstOrNull()?.asString ?: "https://ws.stream.qqmusic.qq.com/") + purl
                }
                else -> null
            }
            // Only trimmed results starting with http become a PlayUrl; the netease URL is built
            // locally, so it passes without any request being made.
            url?.trim()?.takeIf { it.startsWith("http") }?.let { PlayUrl(it, quality) }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun getLyric(fullId: String): List<LyricLine> = withContext(Dispatchers.IO) {
        try {
            val id = fullId.substringAfter(':')
            when (fullId.substringBefore(':').lowercase()) {
                "网易云", "netease" -> getJson("https://music.163.com/api/song/lyric?id=$id&lv=1&tv=-1")?.let {
                    parseLrc(
                        it.getAsJsonObject("lrc")?.get("lyric")?.asString ?: "",
                        it.getAsJsonObject("tlyric")?.get("lyric")?.asString ?: ""
                    )
                } ?: emptyList()
                // 歌词与翻译为 Base64
                "qq", "qq音乐" -> getJson("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=$id&format=json", "https://y.qq.com/")?.let {
                    // A missing key decodes to an empty string; invalid Base64 throws and is
                    // caught below, which gives an empty list.
                    fun decode(key: String) = it.get(key)?.asString?.let { s -> String(Base64.decode(s, Base64.DEFAULT)) } ?: ""
                    parseLrc(decode("lyric"), decode("trans"))
                } ?: emptyList()
                // lrclist 的 time 为秒
                "酷我音乐", "kuwo" -> getJson("http://m.kuwo.cn/newh5/singles/songinfoandlrc?musicId=$id")
                    ?.getAsJsonObject("data")?.getAsJsonArray("lrclist")?.map {
                        val line = it.asJsonObject
                        // Seconds become milliseconds, e.g. 12.34 gives 12340; a line without time
                        // throws, so the whole lyric falls back to empty.
                        LyricLine((line.get("time").asString.toDouble() * 1000).toLong(), line.get("lineLyric")?.asString ?: "")
                    } ?: emptyList()
                else -> emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the body only for a 2xx response and null otherwise; network errors are thrown to
     * the caller, and use closes the response in every case.
     */
    private fun getText(url: String, referer: String? = null): String? {
        val builder = Request.Builder().url(url)
        if (referer != null) builder.header("Referer", referer)
        return service.httpClient.newCall(builder.build()).execute()
            .use { if (it.isSuccessful) it.body?.string() else null }
    }

    /**
     * Malformed JSON throws from Gson; both public callers catch it.
     */
    private fun getJson(url: String, referer: String? = null): JsonObject? =
        getText(url, referer)?.let { service.gson.fromJson(it, JsonObject::class.java) }
}
