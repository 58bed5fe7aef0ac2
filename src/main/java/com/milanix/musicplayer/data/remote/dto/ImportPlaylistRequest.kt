/*
 * Gives a playlist URL to import, with an optional name defaulting to null.
 */
package com.milanix.musicplayer.data.remote.dto

data class ImportPlaylistRequest(
    val url: String,
    val name: String? = null,
)
