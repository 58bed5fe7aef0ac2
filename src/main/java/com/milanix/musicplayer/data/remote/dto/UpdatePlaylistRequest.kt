/*
 * Holds optional new name and cover values for a playlist update.
 */
package com.milanix.musicplayer.data.remote.dto

data class UpdatePlaylistRequest(
    val name: String? = null,
    val cover: String? = null
)
