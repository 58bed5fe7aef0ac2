/*
 * Quality tiers with display labels and bitrates, plus lenient parsing from text codes.
 */
package com.milanix.musicplayer.domain.model

enum class MusicQuality(val label: String, val bitrate: Int) {
    STANDARD("标准", 128),
    HIGH("高品", 320),
    LOSSLESS("无损", 0),
    HI_RES("Hi-Res", 0),
    MASTER("母带", 0);

    companion object {
        fun fromString(s: String): MusicQuality {
            // Lowercasing makes matching case-insensitive, so "FLAC" gives LOSSLESS; unmatched
            // text such as "320kbps" falls back to STANDARD.
            return when (s.lowercase()) {
                "128", "standard", "128k" -> STANDARD
                "320", "high", "320k" -> HIGH
                "flac", "lossless", "ape" -> LOSSLESS
                "hires", "hi-res", "hr" -> HI_RES
                "master", "dsd" -> MASTER
                else -> STANDARD
            }
        }
    }
}
