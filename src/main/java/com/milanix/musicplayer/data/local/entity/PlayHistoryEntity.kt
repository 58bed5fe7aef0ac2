/*
 * Defines the Room row that records one playback of a song, with its own copy of the song's
 * details.
 */
package com.milanix.musicplayer.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key is id rather than songId, so one song can have many history rows.
 */
@Entity(tableName = "play_history")
data class PlayHistoryEntity(
    @PrimaryKey val id: String,
    val songId: String,
    val songTitle: String,
    val songArtist: String,
    val songAlbum: String = "",
    val songCoverUrl: String = "",
    val duration: Long = 0L,
    val sourceId: String = "",
    val platformId: String = "",
    val playTime: Long = System.currentTimeMillis(),
)
