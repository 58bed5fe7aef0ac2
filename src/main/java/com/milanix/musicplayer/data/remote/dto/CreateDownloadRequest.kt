/*
 * Names a song to download, with quality left null unless given.
 */
package com.milanix.musicplayer.data.remote.dto

data class CreateDownloadRequest(
    val songId: String,
    val quality: String? = null,
)
