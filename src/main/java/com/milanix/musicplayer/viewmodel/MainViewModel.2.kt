package com.milanix.musicplayer.viewmodel

/** 默认歌单（我的收藏）使用的固定 ID */
private const val FAVORITE_PLAYLIST_ID = "my_favorite"
