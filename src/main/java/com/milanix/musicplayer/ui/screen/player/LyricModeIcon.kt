/*
 * Draws a 20dp lyrics icon tinted from a caller-owned MutableState of the player view mode: black
 * for LYRIC, otherwise white at 70% alpha.
 */
package com.milanix.musicplayer.ui.screen.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 歌词模式图标，当前为歌词模式时高亮 */
internal class LyricModeIcon(
private val viewMode: MutableState<PlayerViewMode>
) {
    @Composable
    operator fun invoke() {
        // Given the same state as CoverModeIcon, at most one of the two icons is black, because
        // COVER and LYRIC are different values.
        Icon(
            Icons.Default.Lyrics,
            contentDescription = "\u6b4c\u8bcd\u6a21\u5f0f",
            modifier = Modifier.size(20.dp),
            tint = if (viewMode.value == PlayerViewMode.LYRIC) Color.Black else Color.White.copy(alpha = 0.7f)
        )
    }
}
