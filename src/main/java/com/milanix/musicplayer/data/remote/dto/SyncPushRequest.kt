/*
 * One sync payload tagged by type; data is non-null, unlike SyncDataDto.
 */
package com.milanix.musicplayer.data.remote.dto

data class SyncPushRequest(
    val type: String,
    val data: Any
)
