/*
 * Room access to playlists and the playlist_song_cross_ref link table that ties them to songs. A
 * playlist's songs are read through a join ordered by the link's sortOrder, so its contents depend
 * on both tables being in step.
 */
package com.milanix.musicplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import com.milanix.musicplayer.data.local.entity.PlaylistSongCrossRef
import com.milanix.musicplayer.data.local.entity.SongEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PlaylistDao {

    /**
     * Most recently updated playlist first; emits again on any change to playlists.
     */
    @Query("SELECT * FROM playlists ORDER BY updateTime DESC")
    abstract fun getAll(): Flow<List<PlaylistEntity>>

    @Query("SELECT * FROM playlists WHERE id = :id")
    abstract suspend fun getById(id: String): PlaylistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(playlist: PlaylistEntity)

    @Update
    abstract suspend fun update(playlist: PlaylistEntity)

    /**
     * Deletes the playlist together with its song links; the song rows stay.
     */
    @Transaction
    open suspend fun deleteById(id: String) {
        // Links are removed first and both deletes share one transaction, so a failure rolls both
        // back and leaves no links pointing at a missing playlist.
        deleteCrossRefs(id)
        deletePlaylist(id)
    }

    @Query("DELETE FROM playlists WHERE id = :id")
    protected abstract suspend fun deletePlaylist(id: String)

    @Query("DELETE FROM playlist_song_cross_ref WHERE playlistId = :playlistId")
    protected abstract suspend fun deleteCrossRefs(playlistId: String)

    /**
     * Inner join: a link whose song row is absent yields nothing, so this list can be shorter than
     * getSongCount. Ties in sortOrder fall back to addedTime, oldest first.
     */
    @Query(
        "SELECT songs.* FROM songs INNER JOIN playlist_song_cross_ref AS ref ON songs.id = ref.songId " +
            "WHERE ref.playlistId = :playlistId ORDER BY ref.sortOrder ASC, ref.addedTime ASC"
    )
    abstract fun getSongsForPlaylist(playlistId: String): Flow<List<SongEntity>>

    @Query("SELECT COUNT(*) FROM playlist_song_cross_ref WHERE playlistId = :playlistId")
    abstract suspend fun getSongCount(playlistId: String): Int

    /**
     * A song already in the playlist keeps its place.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertCrossRef(crossRef: PlaylistSongCrossRef)

    /**
     * Removes only the link; the song row stays even when no playlist refers to it any more.
     */
    @Query("DELETE FROM playlist_song_cross_ref WHERE playlistId = :playlistId AND songId = :songId")
    abstract suspend fun removeSong(playlistId: String, songId: String)

    /**
     * Returns 1 when the song is in the playlist, else 0.
     */
    @Query("SELECT COUNT(*) FROM playlist_song_cross_ref WHERE playlistId = :playlistId AND songId = :songId")
    abstract suspend fun isSongInPlaylist(playlistId: String, songId: String): Int
}
