package com.milanix.musicplayer.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.milanix.musicplayer.domain.model.Song

class MiniPlayerRestart(
    val song: Song,
    val isPlaying: Boolean,
    val progress: Float,
    val onPlayPause: () -> Unit,
    val onSkipNext: () -> Unit,
    val onSkipPrevious: () -> Unit,
    val onClick: () -> Unit,
    val onLikeClick: () -> Unit,
    val onSwipeNext: () -> Unit,
    val onSwipePrevious: () -> Unit,
    val isLiked: Boolean,
    val currentLyric: String,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val default: Int,
) : (Composer, Int) -> Unit {
    /**
     * Forwards all sixteen captured values, plus the composer and the changed flags, unchanged and
     * in the same order to the named function.
     */
    override fun invoke(composer: Composer, force: Int) {
        restartMiniPlayer(
            song, isPlaying, progress, onPlayPause, onSkipNext, onSkipPrevious, onClick, onLikeClick,
            onSwipeNext, onSwipePrevious, isLiked, currentLyric, modifier, changed, changed1, default, composer, force
        )
    }
}
