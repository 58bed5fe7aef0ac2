/*
 * Carries a list of song ids to add in one request.
 */
package com.milanix.musicplayer.data.remote.dto

data class BatchAddSongsRequest(
    val songIds: List<String>,
)
