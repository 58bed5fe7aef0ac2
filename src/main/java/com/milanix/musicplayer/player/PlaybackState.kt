/*
 * Immutable snapshot of player state. The defaults describe an idle player: no song, an empty
 * queue and not playing, with currentIndex and currentLyricIndex at -1 for no selection. The
 * requested quality is kept apart from actualQuality, which stays null until it is set.
 */
package com.milanix.musicplayer.player

import com.milanix.musicplayer.domain.model.LyricLine
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song

data class PlaybackState(
    val currentSong: Song? = null,
    val isPlaying: Boolean = false,
    val position: Long = 0L,
    val duration: Long = 0L,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val shuffleEnabled: Boolean = false,
    val queue: List<Song> = emptyList(),
    val currentIndex: Int = -1,
    val quality: MusicQuality = MusicQuality.HIGH,
    val actualQuality: MusicQuality? = null,
    val audioDetail: String = "",
    val lyrics: List<LyricLine> = emptyList(),
    val currentLyricIndex: Int = -1,
    val isLoadingLyrics: Boolean = false
)
