/*
 * Defines the Room row for one song download, holding its song details, quality, target path,
 * status text, progress and byte counts.
 */
package com.milanix.musicplayer.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createTime is read from the clock when the object is built, and copy() keeps the old value
 * unless it is passed again.
 */
@Entity(tableName = "download_tasks")
data class DownloadTaskEntity(
    @PrimaryKey val id: String,
    val songId: String,
    val songTitle: String,
    val songArtist: String,
    val songCoverUrl: String = "",
    val sourceId: String = "",
    val platformId: String = "",
    val quality: String,
    val targetPath: String,
    val status: String = "PENDING",
    val progress: Float = 0f,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val createTime: Long = System.currentTimeMillis(),
)
