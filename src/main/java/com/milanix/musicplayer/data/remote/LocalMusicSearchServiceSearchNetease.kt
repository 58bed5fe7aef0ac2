/*
 * Searches the Netease web song API for a keyword and turns each JSON hit into a Song, running on
 * the IO dispatcher because the HTTP call blocks. It relies on the receiver's httpClient, gson,
 * nextId and neteaseAlbumCoverUrl. A failure in the request or the top-level parse logs a warning
 * and returns an empty list. A failure in a single hit drops only that hit.
 */
package com.milanix.musicplayer.data.remote

import android.util.Log
import com.google.gson.JsonObject
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

internal suspend fun LocalMusicSearchService.searchNetease(keyword: String): List<Song> = withContext(Dispatchers.IO) {
        try {
            // Only the first page is requested: offset 0 with a limit of 50, so at most 50 songs
            // come back.
            val requestBody = FormBody.Builder()
                .add("s", keyword)
                .add("type", "1")
                .add("limit", "50")
                .add("offset", "0")
                .build()

            val request = Request.Builder()
                .url("https://music.163.com/api/search/get/web")
                .post(requestBody)
                .header("Referer", "https://music.163.com")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .build()

            // execute() blocks the calling thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            val response = httpClient.newCall(request).execute()
            // use closes the response even if reading the body throws, and a null body ends the
            // search with an empty list.
            val body = response.use { it.body?.string() } ?: return@withContext emptyList()

            val json = gson.fromJson(body, JsonObject::class.java)
            // A missing result or songs field yields an empty list instead of an exception.
            val result = json.getAsJsonObject("result") ?: return@withContext emptyList()
            val songs = result.getAsJsonArray("songs") ?: return@withContext emptyList()

            // mapNotNull keeps the hits in server order and drops any hit with no name or one that
            // throws while being read.
            songs.mapNotNull { element ->
                try {
                    val song = element.asJsonObject
                    val album = song.getAsJsonObject("album")
                    // A missing picId becomes 0, which the check below treats as having no cover,
                    // so coverUrl is left empty.
                    val picId = album?.get("picId")?.asLong ?: 0L
                    // The Song id comes from nextId() rather than the remote id, which is carried
                    // in platformId instead.
                    val songId = nextId()

                    // Only the first listed artist is kept, and the duration is copied without
                    // scaling.
                    Song(
                        id = "local_netease_$songId",
                        title = song.get("name")?.asString ?: return@mapNotNull null,
                        artist = song.getAsJsonArray("artists")?.firstOrNull()?.asJsonObject?.get("name")?.asString ?: "",
                        album = album?.get("name")?.asString ?: "",
                        duration = song.get("duration")?.asLong ?: 0L,
                        coverUrl = when {
                            // For example, a picId of 0 or below leaves coverUrl as an empty
                            // string.
                            picId > 0 -> neteaseAlbumCoverUrl(picId)
                            else -> ""
                        },
                        sourceId = "builtin_netease",
                        platformId = "网易云:${song.get("id")?.asString}",
                        availableQualities = listOf(MusicQuality.STANDARD, MusicQuality.HIGH)
                    )
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            // Network, I/O and JSON errors all end here and give an empty result.
            Log.w("LocalMusicSearch", "Netease search error: ${e.message}")
            emptyList()
        }
    }
