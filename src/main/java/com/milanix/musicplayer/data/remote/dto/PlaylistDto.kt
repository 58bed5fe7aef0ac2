package com.milanix.musicplayer.data.remote.dto

/**
 * 歌单 DTO
 */
data class PlaylistDto(
    val id: String,
    val name: String,
    val cover: String? = null,
    val userId: String? = null,
    val isPublic: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val songs: List<PlaylistSongDto>? = null,
)
