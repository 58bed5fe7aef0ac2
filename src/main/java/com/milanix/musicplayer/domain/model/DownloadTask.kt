/*
 * One song download's quality, path, status and byte progress; defaults describe a new pending
 * task stamped with its creation time.
 */
package com.milanix.musicplayer.domain.model

data class DownloadTask(
    val id: String,
    val song: Song,
    val quality: MusicQuality,
    val targetPath: String,
    val status: DownloadStatus = DownloadStatus.PENDING,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val createTime: Long = System.currentTimeMillis()
)
