/*
 * Single-row reads and writes for the songs table.
 */
package com.milanix.musicplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.milanix.musicplayer.data.local.entity.SongEntity

@Dao
interface SongDao {

    @Query("SELECT * FROM songs WHERE id = :id")
    suspend fun getById(id: String): SongEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(song: SongEntity)

    /**
     * Matches by id and rewrites every column; a missing row is not created.
     */
    @Update
    suspend fun update(song: SongEntity)
}
