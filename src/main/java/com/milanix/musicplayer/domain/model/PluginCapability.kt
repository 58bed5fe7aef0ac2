package com.milanix.musicplayer.domain.model

/**
 * 插件能力
 */
enum class PluginCapability {
    SEARCH,
    GET_PLAY_URL,
    GET_LYRIC,
    GET_COVER,
    GET_TOP_LIST,
    GET_ALBUM_DETAIL,
    GET_ARTIST_DETAIL,
    IMPORT_PLAYLIST
}
