/*
 * Always returns an empty list for any keyword, without sending any request, after switching to
 * the IO dispatcher.
 */
package com.milanix.musicplayer.data.remote

import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LocalMusicSearchService.searchQishui(keyword: String): List<Song> = withContext(Dispatchers.IO) {
        emptyList()
    }
