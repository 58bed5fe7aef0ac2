/*
 * Holds two lyric strings, lyric and tlyric, each empty by default.
 */
package com.milanix.musicplayer.data.plugin.lx

data class LxLyricResult(
    val lyric: String = "",
    val tlyric: String = ""
)
