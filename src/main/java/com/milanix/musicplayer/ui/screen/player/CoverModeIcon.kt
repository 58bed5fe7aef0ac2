/*
 * Draws a 20dp album icon whose tint follows a caller-owned MutableState of the player view mode:
 * black when the mode is COVER, otherwise white at 70% alpha.
 */
package com.milanix.musicplayer.ui.screen.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 封面模式图标，当前为封面模式时高亮 */
internal class CoverModeIcon(
private val viewMode: MutableState<PlayerViewMode>
) {
    @Composable
    operator fun invoke() {
        // Reading viewMode.value during composition makes the icon recompose when the mode
        // changes, so the tint switches without extra wiring.
        Icon(
            Icons.Default.Album,
            contentDescription = "\u5c01\u9762\u6a21\u5f0f",
            modifier = Modifier.size(20.dp),
            tint = if (viewMode.value == PlayerViewMode.COVER) Color.Black else Color.White.copy(alpha = 0.7f)
        )
    }
}
