/*
 * Stores played songs. Recent history is observed as a Flow, with a limit defaulting to 50.
 */
package com.milanix.musicplayer.domain.repository

import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.flow.Flow

interface PlayHistoryRepository {
    suspend fun addToHistory(song: Song)
    fun getRecentHistory(limit: Int = 50): Flow<List<Song>>
    suspend fun removeHistory(songId: String)
    suspend fun clearHistory()
}
