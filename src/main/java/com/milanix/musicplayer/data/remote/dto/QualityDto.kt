package com.milanix.musicplayer.data.remote.dto

// ==================== 音乐 ====================

data class QualityDto(
    val quality: String,
    val bitrate: Int = 0
)
