package com.milanix.musicplayer.viewmodel

import com.milanix.musicplayer.domain.model.Song

/**
 * Get short name for platform (qs, qq, kw, wy, etc.)
 */
private fun shortPlatformName(id: String): String = when (id.lowercase()) {
    "qq音乐", "qq" -> "qq"
    "网易云", "netease" -> "wy"
    "酷我音乐", "kuwo" -> "kw"
    "酷狗音乐", "kugou" -> "kg"
    "汽水音乐", "qishui" -> "qs"
    "咪咕音乐", "migu" -> "mg"
    else -> id.take(4)
}

/**
 * Get platform sort priority (QQ highest, NetEase second, then Kuwo, Kugou, etc.)
 */
private fun platformSortOrder(song: Song): Int {
    // Only the text before the first ':' counts; an id without ':' is used whole.
    val platform = song.platformId.substringBefore(':').lowercase()
    // A missing server_source becomes empty, so platform alone decides; a non-String value throws.
    // The first match wins.
    val serverSource = (song.extra["server_source"] as String?)?.lowercase() ?: ""

    // QQ Music
    if (platform.contains("qq") || serverSource.contains("qq")) return 0
    // NetEase
    if (platform.contains("网易") || serverSource.contains("网易") || serverSource.contains("netease")) return 1
    // Kuwo
    if (platform.contains("酷我") || serverSource.contains("酷我")) return 2
    // Kugou
    if (platform.contains("酷狗") || serverSource.contains("酷狗")) return 3
    // Migu
    if (platform.contains("咪咕") || serverSource.contains("咪咕")) return 4
    // Others
    return 9
}

/**
 * Version priority (original → Live → Remix → Cover → Instrumental → Demo)
 */
private fun versionSortOrder(song: Song): Int {
    val title = song.title.lowercase()
    // The first match wins, so "Live Remix" gets 2; substring tests also catch words like "olive".
    return when {
        title.contains("live") || title.contains("现场") -> 2
        title.contains("remix") || title.contains("dj") -> 3
        title.contains("cover") || title.contains("翻唱") -> 4
        title.contains("伴奏") || title.contains("instrumental") -> 5
        title.contains("demo") -> 6
        else -> 0 // original
    }
}
