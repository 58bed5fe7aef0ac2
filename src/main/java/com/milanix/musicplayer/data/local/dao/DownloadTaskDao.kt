/*
 * Room queries for the download_tasks table: a live list, lookups by task or song, full-row writes
 * and narrow updates of status and progress.
 */
package com.milanix.musicplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.milanix.musicplayer.data.local.entity.DownloadTaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadTaskDao {

    /**
     * Emits again whenever the table changes, newest createTime first.
     */
    @Query("SELECT * FROM download_tasks ORDER BY createTime DESC")
    fun getAll(): Flow<List<DownloadTaskEntity>>

    @Query("SELECT * FROM download_tasks WHERE id = :id")
    suspend fun getById(id: String): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE songId = :songId LIMIT 1")
    suspend fun getBySongId(songId: String): DownloadTaskEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: DownloadTaskEntity)

    /**
     * Matches on the primary key; a task not yet stored is not written, unlike insert, which adds
     * or replaces.
     */
    @Update
    suspend fun update(task: DownloadTaskEntity)

    @Query("DELETE FROM download_tasks WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Changes only the status column; an id with no row changes nothing.
     */
    @Query("UPDATE download_tasks SET status = :status WHERE id = :taskId")
    suspend fun updateStatus(taskId: String, status: String)

    /**
     * Writes only the three progress columns, so frequent progress ticks leave status and the
     * other fields as they are, e.g. progress 0.5 with 5 of 10 MB downloaded.
     */
    @Query(
        "UPDATE download_tasks SET progress = :progress, downloadedBytes = :downloadedBytes, " +
            "totalBytes = :totalBytes WHERE id = :taskId"
    )
    suspend fun updateProgress(taskId: String, progress: Float, downloadedBytes: Long, totalBytes: Long)
}
