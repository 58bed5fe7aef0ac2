/*
 * Names the three layout choices for the player: cover, lyric and vinyl.
 */
package com.milanix.musicplayer.domain.model

enum class PlayerLayoutMode {
    COVER,
    LYRIC,
    VINYL
}
