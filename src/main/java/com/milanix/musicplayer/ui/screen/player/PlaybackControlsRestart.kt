package com.milanix.musicplayer.ui.screen.player

import androidx.compose.runtime.Composer
import com.milanix.musicplayer.player.RepeatMode

/**
 * Captures the playback-control arguments so restartPlaybackControls can run again with the same
 * values when Compose restarts this group.
 */
class PlaybackControlsRestart(
val shuffle: Boolean,
val repeatMode: RepeatMode,
val playing: Boolean,
val onToggleShuffle: Function0<Unit>,
val onPrevious: Function0<Unit>,
val onPlayPause: Function0<Unit>,
val onNext: Function0<Unit>,
val onToggleRepeat: Function0<Unit>,
val outerChanged: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        force: Int
    ) {
        // Only the composer and force come from this call. Every other argument is passed through
        // as captured.
        restartPlaybackControls(shuffle, repeatMode, playing, onToggleShuffle, onPrevious, onPlayPause, onNext, onToggleRepeat, outerChanged, composer, force)
    }

}
