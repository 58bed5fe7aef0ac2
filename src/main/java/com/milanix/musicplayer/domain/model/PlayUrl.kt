/*
 * A playable URL tagged with its quality; format defaults to mp3 and size to 0.
 */
package com.milanix.musicplayer.domain.model

data class PlayUrl(
    val url: String,
    val quality: MusicQuality,
    val format: String = "mp3",
    val size: Long = 0L
)
