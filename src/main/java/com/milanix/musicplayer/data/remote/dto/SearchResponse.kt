/*
 * Holds MusicItemDto results plus a total count that defaults to zero.
 */
package com.milanix.musicplayer.data.remote.dto

data class SearchResponse(
    val data: List<MusicItemDto>,
    val total: Int = 0
)
