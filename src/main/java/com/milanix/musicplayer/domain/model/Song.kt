package com.milanix.musicplayer.domain.model

/**
 * 歌曲实体
 */
data class Song(
    val id: String,              // 唯一标识
    val title: String,           // 歌曲名
    val artist: String,          // 歌手
    val album: String = "",      // 专辑
    val duration: Long = 0L,     // 时长
    val coverUrl: String = "",   // 封面URL
    val sourceId: String = "",   // 来源ID
    val platformId: String = "", // 平台内歌曲ID
    val filePath: String? = null, // 本地文件路径
    val availableQualities: List<MusicQuality> = listOf(MusicQuality.STANDARD), // 可用的音质选项
    val extra: Map<String, String> = emptyMap() // 额外信息
)
