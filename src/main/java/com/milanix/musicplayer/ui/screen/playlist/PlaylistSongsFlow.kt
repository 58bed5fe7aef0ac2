package com.milanix.musicplayer.ui.screen.playlist

import com.milanix.musicplayer.data.local.entity.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// Songs of the selected playlist, or an empty list while none is selected
internal fun PlaylistViewModel.playlistSongsFlow(playlistId: String?): Flow<List<SongEntity>> =
    if (playlistId != null) playlistDao.getSongsForPlaylist(playlistId) else flowOf(emptyList())
