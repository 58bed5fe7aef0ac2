/*
 * Immutable snapshot of the search screen, replaced by copy on each change; page and hasMore drive
 * paging, and selectedSourceIndex 0 searches all sources.
 */
package com.milanix.musicplayer.viewmodel

import com.milanix.musicplayer.domain.model.Song

data class SearchUiState(
    val songs: List<Song> = emptyList(),
    val recentSongs: List<Song> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = false,
    val page: Int = 1,
    val keyword: String = "",
    val availableSources: List<String> = emptyList(),
    val selectedSourceIndex: Int = 0
)
