/*
 * Groups several download requests, each a song id with optional quality.
 */
package com.milanix.musicplayer.data.remote.dto

data class BatchDownloadRequest(
    val items: List<CreateDownloadRequest>,
)
