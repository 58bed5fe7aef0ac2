/*
 * Gives a playlist name with an optional cover, null by default.
 */
package com.milanix.musicplayer.data.remote.dto

data class CreatePlaylistRequest(
    val name: String,
    val cover: String? = null,
)
