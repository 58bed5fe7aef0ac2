/*
 * Describes one track whose id, title and artist are required; source defaults to an empty string,
 * while the other fields default to null.
 */
package com.milanix.musicplayer.data.remote.dto

data class MusicItemDto(
    val id: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int? = null,
    val cover: String? = null,
    val source: String = "",
    val qualities: List<QualityDto>? = null
)
