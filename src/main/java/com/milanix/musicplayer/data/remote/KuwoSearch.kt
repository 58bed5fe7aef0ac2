/*
 * Sends the keyword to a remote music search endpoint, reads the JSON "abslist" array and turns
 * each entry into a Song. Entries are filtered first: clips shorter than 60 seconds are dropped,
 * and names flagged by isKuwoDjOrClip are dropped unless the keyword itself contains "dj". A
 * failure on one entry skips only that entry, while a failure of the request or of the top-level
 * parse logs a warning and returns an empty list.
 */
package com.milanix.musicplayer.data.remote

import android.util.Log
import com.google.gson.JsonObject
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import okhttp3.Request
import java.util.Locale

// ================= 酷我音乐搜索 =================

internal suspend fun LocalMusicSearchService.searchKuwo(keyword: String): List<Song> {
    return try {
        // Lowercasing with Locale.ROOT makes the "dj" check case-insensitive without locale rules,
        // so "DJ Remix" gives wantsDj = true.
        val lower = keyword.lowercase(Locale.ROOT)
        val wantsDj = lower.contains("dj")

        // The keyword goes through encode before being placed in the query; pn=0 and rn=50 ask for
        // the first page of at most 50 results.
        val searchUrl = "http://search.kuwo.cn/r.s?client=kt&all=${encode(keyword)}&pn=0&rn=50&uid=0&ver=kwplayer_ar_9.2.2.1&vipver=1&show_copyright_off=1&newver=3&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1&issubtitle=1"

        val request = Request.Builder().url(searchUrl)
            .header("User-Agent", "okhttp/3.10.0").build()

        // execute() blocks the calling thread, and use closes the response once the body has been
        // read.
        val body = httpClient.newCall(request).execute().use { it.body?.string() }
        // A null or blank body returns an empty list rather than reaching the JSON parser.
        if (body.isNullOrBlank()) return emptyList()
        val json = gson.fromJson(body, JsonObject::class.java)
        // A missing "abslist" key gives null and an empty list; a non-array value throws and is
        // caught by the outer catch.
        val songsArray = json.getAsJsonArray("abslist") ?: return emptyList()

        songsArray.mapNotNull { element ->
            // 单条解析失败则跳过该条
            try {
                val songObj = element.asJsonObject
                // An entry without MUSICRID is dropped. The "MUSIC_" prefix is stripped so
                // platformId holds the bare id.
                val musicrid = songObj.get("MUSICRID")?.asString?.replace("MUSIC_", "") ?: return@mapNotNull null
                val name = cleanHtml(songObj.get("SONGNAME")?.asString ?: "")
                // A missing DURATION becomes 0, which counts as unknown length and is not filtered
                // out below.
                val durationSec = songObj.get("DURATION")?.asInt ?: 0

                // For example, 45 seconds is dropped, while 0 or 60 seconds is kept.
                if (durationSec > 0 && durationSec < 60) return@mapNotNull null
                if (!wantsDj && isKuwoDjOrClip(name)) return@mapNotNull null

                // 封面：web_albumpic_short，其次 hts_MVPIC
                var pic = songObj.get("web_albumpic_short")?.asString?.takeIf { it.isNotBlank() }
                    ?: songObj.get("hts_MVPIC")?.asString?.takeIf { it.isNotBlank() } ?: ""
                // A relative cover path gets the album-cover base prefix; values already starting
                // with http are kept unchanged.
                if (pic.isNotBlank() && !pic.startsWith("http")) pic = "https://img1.kuwo.cn/star/albumcover/$pic"

                // Duration is converted to milliseconds, so 215 seconds becomes 215000.
                Song(
                    id = "local_kuwo_${nextId()}", title = name,
                    artist = cleanHtml(songObj.get("ARTIST")?.asString ?: ""),
                    album = cleanHtml(songObj.get("ALBUM")?.asString ?: ""),
                    duration = durationSec * 1000L, coverUrl = pic,
                    sourceId = "builtin_kuwo", platformId = "酷我音乐:$musicrid",
                    availableQualities = listOf(MusicQuality.STANDARD, MusicQuality.HIGH),
                )
            } catch (e: Exception) {
                null
            }
        }
    } catch (e: Exception) {
        // Network, HTTP or top-level parse errors all end here with an empty list.
        Log.w("LocalMusicSearch", "Kuwo search error: ${e.message}"); emptyList()
    }
}
