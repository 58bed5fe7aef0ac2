/*
 * Pairs a music URL with its request headers, which default to empty.
 */
package com.milanix.musicplayer.data.plugin.lx

data class LxMusicUrlResult(
    val url: String,
    val headers: Map<String, String> = emptyMap()
)
