package com.milanix.musicplayer.data.remote.dto

// ==================== 同步 ====================

data class SyncDataDto(
    val type: String,
    val data: Any? = null,
    val version: Int = 0,
    val updatedAt: String? = null
)
