/*
 * Searches QQ Music with a one-module JSON request sent through postJson, walks the nested reply
 * down to its song list, and maps each entry to a Song on the IO dispatcher. Errors follow the
 * same pattern as the Netease search. A failure in the request or the reply structure gives an
 * empty list, while a bad entry is only skipped.
 */
package com.milanix.musicplayer.data.remote

import android.util.Log
import com.google.gson.JsonObject
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LocalMusicSearchService.searchQQ(keyword: String): List<Song> = withContext(Dispatchers.IO) {
        try {
            // The keyword is encoded as a JSON string literal so quotes and backslashes stay inside the query.
            val payload = """{"music.search.SearchCgiService":{"method":"DoSearchForQQMusicDesktop","module":"music.search.SearchCgiService","param":{"search_type":0,"query":${gson.toJson(keyword)},"page_id":1,"num_per_page":50}}}"""
            // A null body from postJson ends the search with an empty list.
            val body = postJson("https://u.y.qq.com/cgi-bin/musicu.fcg", payload) ?: return@withContext emptyList()

            val json = gson.fromJson(body, JsonObject::class.java)
            // The songs sit under music.search.SearchCgiService, then data, body, song and list.
            // If any level is missing, the result is empty.
            val songs = json.getAsJsonObject("music.search.SearchCgiService")
                ?.getAsJsonObject("data")
                ?.getAsJsonObject("body")
                ?.getAsJsonObject("song")
                ?.getAsJsonArray("list") ?: return@withContext emptyList()

            // Entries without a title, or that throw while being read, are dropped and the order
            // is kept.
            songs.mapNotNull { element ->
                try {
                    val song = element.asJsonObject
                    // The duration is interval times 1000. For example, an interval of 215 becomes
                    // 215000, and a missing interval becomes 0.
                    Song(
                        id = "local_qq_${nextId()}",
                        title = song.get("title")?.asString ?: return@mapNotNull null,
                        artist = song.getAsJsonArray("singer")?.firstOrNull()?.asJsonObject?.get("name")?.asString ?: "",
                        album = song.getAsJsonObject("album")?.get("name")?.asString ?: "",
                        duration = 1000L * (song.get("interval")?.asInt ?: 0),
                        coverUrl = "https://y.qq.com/music/photo_new/T002R300x300M000${song.getAsJsonObject("album")?.get("mid")?.asString}.jpg",
                        sourceId = "builtin_qq",
                        platformId = "QQ音乐:${song.get("mid")?.asString}",
                        availableQualities = listOf(MusicQuality.STANDARD, MusicQuality.HIGH)
                    )
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            // Any exception from the request or the parse is logged as a warning.
            Log.w("LocalMusicSearch", "QQ search error: ${e.message}")
            emptyList()
        }
    }
