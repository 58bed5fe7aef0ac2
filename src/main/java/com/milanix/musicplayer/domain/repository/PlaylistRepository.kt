/*
 * Playlist contract. The full list is observed as a Flow, and a single lookup returns null when
 * absent. Songs are added as a Song and removed by id. Playlists can be imported from a URL with a
 * source id, or from a file path.
 */
package com.milanix.musicplayer.domain.repository

import com.milanix.musicplayer.domain.model.Playlist
import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.flow.Flow

interface PlaylistRepository {
    fun getAllPlaylists(): Flow<List<Playlist>>
    suspend fun getPlaylist(id: String): Playlist?
    suspend fun createPlaylist(name: String, description: String = ""): Playlist
    suspend fun updatePlaylist(playlist: Playlist)
    suspend fun deletePlaylist(id: String)
    suspend fun addSongToPlaylist(playlistId: String, song: Song)
    suspend fun removeSongFromPlaylist(playlistId: String, songId: String)
    suspend fun importPlaylist(url: String, sourceId: String): Playlist
    suspend fun importPlaylistFromFile(filePath: String): Playlist
}
