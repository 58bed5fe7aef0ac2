/*
 * Entry of PlaylistDto.songs: sortOrder defaults to 0, while both ids and the nested song default
 * to null.
 */
package com.milanix.musicplayer.data.remote.dto

data class PlaylistSongDto(
    val id: String? = null,
    val songId: String? = null,
    val sortOrder: Int = 0,
    val song: MusicItemDto? = null,
)
