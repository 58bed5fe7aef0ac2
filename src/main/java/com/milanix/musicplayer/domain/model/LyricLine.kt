/*
 * One lyric line keyed by a millisecond time, with optional translation text.
 */
package com.milanix.musicplayer.domain.model

data class LyricLine(
    val timeMs: Long,
    val text: String,
    val translation: String = ""
)
