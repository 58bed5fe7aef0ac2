/*
 * The states a DownloadTask can hold; a new task defaults to PENDING.
 */
package com.milanix.musicplayer.domain.model

enum class DownloadStatus {
    PENDING,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
