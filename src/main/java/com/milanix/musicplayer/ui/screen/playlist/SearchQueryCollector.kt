package com.milanix.musicplayer.ui.screen.playlist

import kotlinx.coroutines.flow.FlowCollector

    /**
     * Passes each emitted query unchanged to searchPlaylists, one call per emission.
     */
    class SearchQueryCollector(private val model: PlaylistViewModel) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            model.searchPlaylists(value)
        }
    }
