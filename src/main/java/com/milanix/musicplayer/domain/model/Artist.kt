/*
 * Immutable artist value nesting its albums and hot songs; optional fields default to empty.
 */
package com.milanix.musicplayer.domain.model

data class Artist(
    val id: String,
    val name: String,
    val avatarUrl: String = "",
    val description: String = "",
    val albums: List<Album> = emptyList(),
    val hotSongs: List<Song> = emptyList()
)
