package com.milanix.musicplayer.ui.screen.player

import androidx.compose.runtime.Composer
import com.milanix.musicplayer.player.RepeatMode

/**
 * Captures the playback-control arguments so restartPlaybackControls can run again with the same
 * values when Compose restarts this group.
 */
class PlayerScreenLambda(
val shuffle: Boolean,
val repeatMode: RepeatMode,
val playing: Boolean,
val onAction1: Function0<Unit>,
val onAction2: Function0<Unit>,
val onAction3: Function0<Unit>,
val onAction4: Function0<Unit>,
val onAction5: Function0<Unit>,
val outerChanged: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int
    ) {
        // p1 is the composer and p2 the changed flags. Every other argument is passed through as
        // captured.
        restartPlaybackControls(shuffle, repeatMode, playing, onAction1, onAction2, onAction3, onAction4, onAction5, outerChanged, p1, p2)
    }

}
