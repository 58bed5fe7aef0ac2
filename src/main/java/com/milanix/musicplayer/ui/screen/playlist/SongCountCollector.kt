package com.milanix.musicplayer.ui.screen.playlist

import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import kotlinx.coroutines.flow.FlowCollector

    /**
     * Rebuilds the whole map on each emission, so playlists missing from the list lose their
     * count.
     */
    class SongCountCollector(private val model: PlaylistViewModel) : FlowCollector<List<PlaylistEntity>> {
        override suspend fun emit(value: List<PlaylistEntity>) {
            val counts = mutableMapOf<String, Int>()
            for (p in value) {
                counts[p.id] = model.playlistDao.getSongCount(p.id)
            }
            model._songCounts.value = counts
        }
    }
