/*
 * Holds a required url; format defaults to "mp3", while quality and size default to null.
 */
package com.milanix.musicplayer.data.remote.dto

data class MusicUrlDto(
    val url: String,
    val quality: String? = null,
    val format: String? = "mp3",
    val size: Long? = null
)
