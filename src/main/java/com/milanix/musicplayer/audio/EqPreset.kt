package com.milanix.musicplayer.audio

/** 均衡器预设：name 用于匹配，displayName 用于显示 */
data class EqPreset(
    val name: String,
    val displayName: String,
    val bands: ShortArray,
    val bassBoost: Int,
    val virtualizer: Int
)
