/*
 * Holds two nullable strings, lyric and tlyric, each defaulting to null.
 */
package com.milanix.musicplayer.data.remote.dto

data class LyricDto(
    val lyric: String? = null,
    val tlyric: String? = null
)
