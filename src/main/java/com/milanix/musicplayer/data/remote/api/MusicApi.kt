/*
 * Declares the Retrofit endpoints for music lookup: keyword search, resolving a playable URL and
 * lyrics for a track id, listing sources, and song detail. It also covers playlist import, which
 * answers with search-style results. All calls suspend and return the raw Response.
 */
package com.milanix.musicplayer.data.remote.api

import com.milanix.musicplayer.data.remote.dto.LyricDto
import com.milanix.musicplayer.data.remote.dto.MusicItemDto
import com.milanix.musicplayer.data.remote.dto.MusicSourceDto
import com.milanix.musicplayer.data.remote.dto.MusicUrlDto
import com.milanix.musicplayer.data.remote.dto.SearchResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MusicApi {

    /**
     * When called from Kotlin, omitted page and limit default to 1 and 30, and a null source drops
     * that query parameter.
     */
    @GET("api/music/search")
    suspend fun search(
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 30,
        @Query("source") source: String? = null
    ): Response<SearchResponse>

    /**
     * Quality defaults to 320k unless the caller passes another value.
     */
    @GET("api/music/url")
    suspend fun getMusicUrl(
        @Query("id") id: String,
        @Query("quality") quality: String = "320k"
    ): Response<MusicUrlDto>

    @GET("api/music/lyric")
    suspend fun getLyric(
        @Query("id") id: String
    ): Response<LyricDto>

    @GET("api/music/sources")
    suspend fun getSources(): Response<List<MusicSourceDto>>

    @GET("api/music/detail/{id}")
    suspend fun getSongDetail(
        @Path("id") id: String
    ): Response<MusicItemDto>

    @POST("api/music/import-playlist")
    suspend fun importPlaylist(
        @Body body: Map<String, String>
    ): Response<SearchResponse>
}
