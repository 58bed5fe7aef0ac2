/*
 * Room access to installed plugins, with the enabled ones available both as a live Flow and as a
 * one-shot list.
 */
package com.milanix.musicplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.milanix.musicplayer.data.local.entity.PluginEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PluginDao {

    /**
     * No ORDER BY, so row order is not fixed.
     */
    @Query("SELECT * FROM plugins")
    fun getAll(): Flow<List<PluginEntity>>

    /**
     * Room stores the Boolean enabled as an integer, hence the comparison with 1.
     */
    @Query("SELECT * FROM plugins WHERE enabled = 1")
    fun getEnabled(): Flow<List<PluginEntity>>

    /**
     * One-shot read of the same rows as getEnabled, for callers that need a snapshot rather than
     * updates.
     */
    @Query("SELECT * FROM plugins WHERE enabled = 1")
    suspend fun getEnabledList(): List<PluginEntity>

    @Query("SELECT * FROM plugins WHERE id = :id")
    suspend fun getById(id: String): PluginEntity?

    /**
     * A reinstall under the same id replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(plugin: PluginEntity)

    @Update
    suspend fun update(plugin: PluginEntity)

    @Query("DELETE FROM plugins WHERE id = :id")
    suspend fun deleteById(id: String)
}
