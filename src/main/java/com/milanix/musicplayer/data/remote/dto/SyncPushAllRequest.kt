/*
 * Batches several SyncPushRequest entries into one object under items.
 */
package com.milanix.musicplayer.data.remote.dto

data class SyncPushAllRequest(
    val items: List<SyncPushRequest>
)
