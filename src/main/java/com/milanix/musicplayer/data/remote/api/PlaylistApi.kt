/*
 * Declares the Retrofit endpoints for playlists: create, list, read, update and delete by id,
 * import from a URL, and add, batch-add, remove and reorder songs. Every call suspends and returns
 * the raw Response. Song edits answer with a MessageResponse rather than the updated playlist, so
 * a caller that needs the fresh contents must call getDetail again.
 */
package com.milanix.musicplayer.data.remote.api

import com.milanix.musicplayer.data.remote.dto.AddSongRequest
import com.milanix.musicplayer.data.remote.dto.BatchAddSongsRequest
import com.milanix.musicplayer.data.remote.dto.CreatePlaylistRequest
import com.milanix.musicplayer.data.remote.dto.ImportPlaylistRequest
import com.milanix.musicplayer.data.remote.dto.MessageResponse
import com.milanix.musicplayer.data.remote.dto.PlaylistDto
import com.milanix.musicplayer.data.remote.dto.ReorderRequest
import com.milanix.musicplayer.data.remote.dto.UpdatePlaylistRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface PlaylistApi {

    @POST("api/playlists")
    suspend fun create(@Body body: CreatePlaylistRequest): Response<PlaylistDto>

    @GET("api/playlists")
    suspend fun list(): Response<List<PlaylistDto>>

    @GET("api/playlists/{id}")
    suspend fun getDetail(@Path("id") id: String): Response<PlaylistDto>

    @PUT("api/playlists/{id}")
    suspend fun update(
        @Path("id") id: String,
        @Body body: UpdatePlaylistRequest
    ): Response<PlaylistDto>

    @DELETE("api/playlists/{id}")
    suspend fun delete(@Path("id") id: String): Response<MessageResponse>

    /**
     * Unlike MusicApi.importPlaylist, which returns search results, this returns a PlaylistDto for
     * the imported playlist.
     */
    @POST("api/playlists/import")
    suspend fun importFromUrl(@Body body: ImportPlaylistRequest): Response<PlaylistDto>

    @POST("api/playlists/{id}/songs")
    suspend fun addSong(
        @Path("id") id: String,
        @Body body: AddSongRequest
    ): Response<MessageResponse>

    @POST("api/playlists/{id}/songs/batch")
    suspend fun addSongsBatch(
        @Path("id") id: String,
        @Body body: BatchAddSongsRequest
    ): Response<MessageResponse>

    /**
     * Both the playlist id and the song id are placed in the path, and each is encoded separately.
     */
    @DELETE("api/playlists/{id}/songs/{songId}")
    suspend fun removeSong(
        @Path("id") id: String,
        @Path("songId") songId: String
    ): Response<MessageResponse>

    @PUT("api/playlists/{id}/reorder")
    suspend fun reorder(
        @Path("id") id: String,
        @Body body: ReorderRequest
    ): Response<MessageResponse>
}
