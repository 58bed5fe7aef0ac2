/*
 * Runs one or more source searches concurrently for a keyword, merges their results and caches the
 * merged list by keyword and platform.
 */
package com.milanix.musicplayer.data.remote

import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.searchAndCache(
    service: LocalMusicSearchService,
    keyword: String,
    platform: String?
): List<Song> {
    // A blank keyword returns an empty list without reading or writing the cache.
    if (keyword.isBlank()) return emptyList()
    val normalized = keyword.trim().lowercase()
    // For example, " Hello " with a null platform gives the key "hello|all", but the searches
    // below still receive the untrimmed keyword.
    val cacheKey = "${normalized}|${platform ?: "all"}"
    // A cached list is returned as is, even when it is empty.
    service.searchCache[cacheKey]?.let { return it }

    // 构建搜索任务
    val sourceTasks = mutableListOf<suspend () -> List<Song>>()

    // In the single-platform branch, an unrecognised platform name adds no task, so an empty list
    // is cached for that key.
    if (platform.isNullOrEmpty() || platform == "all") {
        // "全部"模式：并发搜索
        sourceTasks.add { service.run { searchQQ(keyword) } }
        sourceTasks.add { service.run { searchNetease(keyword) } }
        sourceTasks.add { service.run { searchKuwo(keyword) } }
        sourceTasks.add { service.run { searchKugou(keyword) } }
        sourceTasks.add { service.run { searchQishui(keyword) } }
    } else {
        // 单一平台模式
        when (platform.lowercase()) {
            "网易云", "netease" -> sourceTasks.add { service.run { searchNetease(keyword) } }
            "qq", "qq音乐" -> sourceTasks.add { service.run { searchQQ(keyword) } }
            "酷我音乐", "kuwo" -> sourceTasks.add { service.run { searchKuwo(keyword) } }
            "酷狗音乐", "kugou" -> sourceTasks.add { service.run { searchKugou(keyword) } }
            "汽水音乐", "qishui" -> sourceTasks.add { service.run { searchQishui(keyword) } }
        }
    }

    // 并发执行所有搜索任务
    val results = sourceTasks.map { task ->
        async {
            // 每个任务做独立异常处理，单个失败不影响其他
            safeSearch(task)
        }
    }
    // awaitAll keeps task order, so take(50) keeps earlier sources first; in all mode, QQ results
    // lead.
    val allResults = results.awaitAll().flatten().take(50)

    // The empty lists from failed sources are merged in too, so a partial result is cached just
    // like a full one.
    service.searchCache[cacheKey] = allResults
    return allResults
}
