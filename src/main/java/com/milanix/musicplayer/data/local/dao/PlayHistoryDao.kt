/*
 * Records and lists played songs in play_history. Declared as an abstract class so saveHistory can
 * have a body that builds the row from a domain Song.
 */
package com.milanix.musicplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.milanix.musicplayer.data.local.entity.PlayHistoryEntity
import com.milanix.musicplayer.domain.model.Song
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PlayHistoryDao {

    /**
     * Newest play first.
     */
    @Query("SELECT * FROM play_history ORDER BY playTime DESC LIMIT :limit")
    abstract fun getRecent(limit: Int): Flow<List<PlayHistoryEntity>>

    /**
     * Uses the default conflict strategy; a fresh UUID per row keeps ids from colliding.
     */
    @Insert
    abstract suspend fun insert(history: PlayHistoryEntity)

    /**
     * Every play adds its own row.
     */
    open suspend fun saveHistory(song: Song) {
        // Copies title, artist, album, cover and duration into the row, so history can still show
        // a song that has no row in the songs table.
        insert(
            PlayHistoryEntity(
                id = UUID.randomUUID().toString(),
                songId = song.id,
                songTitle = song.title,
                songArtist = song.artist,
                songAlbum = song.album,
                songCoverUrl = song.coverUrl,
                duration = song.duration,
                sourceId = song.sourceId,
                platformId = song.platformId
            )
        )
    }
}
