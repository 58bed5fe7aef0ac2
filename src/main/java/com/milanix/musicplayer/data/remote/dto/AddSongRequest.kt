/*
 * Carries the id of a single song to add.
 */
package com.milanix.musicplayer.data.remote.dto

data class AddSongRequest(
    val songId: String,
)
