/*
 * Immutable album value; cover, year and songs default to empty when unknown.
 */
package com.milanix.musicplayer.domain.model

data class Album(
    val id: String,
    val name: String,
    val artist: String,
    val coverUrl: String = "",
    val year: String = "",
    val songs: List<Song> = emptyList()
)
