package com.milanix.musicplayer.domain.model

/**
 * 搜索结果（一页）
 */
data class SearchResult(
    val songs: List<Song> = emptyList(),
    val hasMore: Boolean = false,
    val page: Int = 1
)
