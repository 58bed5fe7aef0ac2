/*
 * Identifies a music source by three required strings: id, name and type.
 */
package com.milanix.musicplayer.data.remote.dto

data class MusicSourceDto(
    val id: String,
    val name: String,
    val type: String
)
