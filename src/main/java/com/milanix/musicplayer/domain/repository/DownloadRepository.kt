/*
 * Declares the download operations the app uses. Task lists are exposed as Flows so observers see
 * changes, while adding, pausing, resuming, cancelling and retrying are suspend calls addressed by
 * task id. A batch add returns a list of tasks for the given songs.
 */
package com.milanix.musicplayer.domain.repository

import com.milanix.musicplayer.domain.model.DownloadStatus
import com.milanix.musicplayer.domain.model.DownloadTask
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.flow.Flow

interface DownloadRepository {
    fun getAllTasks(): Flow<List<DownloadTask>>
    fun getTasksByStatus(status: DownloadStatus): Flow<List<DownloadTask>>
    suspend fun addTask(song: Song, quality: MusicQuality): DownloadTask
    suspend fun addBatchTasks(songs: List<Song>, quality: MusicQuality): List<DownloadTask>
    suspend fun pauseTask(taskId: String)
    suspend fun resumeTask(taskId: String)
    suspend fun cancelTask(taskId: String)
    suspend fun retryTask(taskId: String)
    suspend fun pauseAll()
    suspend fun resumeAll()
}
