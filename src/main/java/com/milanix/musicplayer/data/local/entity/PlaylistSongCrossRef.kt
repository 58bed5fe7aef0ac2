/*
 * Joins playlists to songs many-to-many, keeping an order and added time for each pair.
 */
package com.milanix.musicplayer.data.local.entity

import androidx.room.Entity

/**
 * The composite key allows each song at most once per playlist.
 */
@Entity(
    tableName = "playlist_song_cross_ref",
    primaryKeys = ["playlistId", "songId"]
)
data class PlaylistSongCrossRef(
    val playlistId: String,
    val songId: String,
    val sortOrder: Int = 0,
    val addedTime: Long = System.currentTimeMillis(),
)
