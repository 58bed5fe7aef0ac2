/*
 * Wraps one search task so that any Exception it throws becomes an empty list.
 */
package com.milanix.musicplayer.data.remote

import com.milanix.musicplayer.domain.model.Song

/**
 * 安全调用单个搜索源，异常返回空列表
 */
internal suspend fun safeSearch(task: suspend () -> List<Song>): List<Song> {
    return try {
        task()
    } catch (_: Exception) {
        emptyList<Song>()
    }
}
