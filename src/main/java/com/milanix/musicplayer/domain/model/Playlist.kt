package com.milanix.musicplayer.domain.model

/**
 * 歌单（搜索结果、导入歌单、榜单）
 */
data class Playlist(
    val id: String,
    val name: String,
    val coverUrl: String = "",
    val songs: List<Song> = emptyList()
)
