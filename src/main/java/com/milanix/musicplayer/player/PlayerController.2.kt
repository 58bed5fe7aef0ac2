package com.milanix.musicplayer.player

import com.milanix.musicplayer.domain.model.MusicQuality

// Qualities to try, in order, after the requested one fails.
private fun qualityFallbackChain(requested: MusicQuality): List<MusicQuality> {
    val chain = listOf(MusicQuality.MASTER, MusicQuality.HI_RES, MusicQuality.LOSSLESS, MusicQuality.HIGH, MusicQuality.STANDARD)
    val index = chain.indexOf(requested)
    return if (index >= 0) chain.subList(index + 1, chain.size) else emptyList()
}

private fun songVersionType(title: String): String {
    val lower = title.lowercase()
    return when {
        lower.contains("live") || lower.contains("现场") -> "live"
        lower.contains("remix") || lower.contains("dj版") || lower.contains("dj ") -> "remix"
        lower.contains("cover") || lower.contains("翻唱") -> "cover"
        lower.contains("伴奏") || lower.contains("instrumental") -> "backing"
        lower.contains("demo") -> "demo"
        else -> "original"
    }
}
