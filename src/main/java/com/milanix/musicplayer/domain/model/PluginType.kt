package com.milanix.musicplayer.domain.model

/**
 * 插件类型
 */
enum class PluginType {
    LX_MUSIC,
    MUSIC_FREE,
    LKUN,
    GENERIC
}
