/*
 * Describes one download's song, quality and status; progress starts at 0f, and file path, size,
 * error and creation time default to null.
 */
package com.milanix.musicplayer.data.remote.dto

data class DownloadDto(
    val id: String,
    val songId: String,
    val quality: String,
    val status: String,
    val progress: Float = 0f,
    val filePath: String? = null,
    val fileSize: Int? = null,
    val error: String? = null,
    val createdAt: String? = null,
)
