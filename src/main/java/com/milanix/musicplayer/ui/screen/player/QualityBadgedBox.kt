/*
 * Wraps QualityBadgeContent in a Material 3 BadgedBox whose badge shows the current playback
 * quality label in small bold white text on the theme's primary color. The label comes from a
 * caller-supplied State<PlaybackState>, so the badge updates whenever that state holds a new
 * value.
 */
package com.milanix.musicplayer.ui.screen.player

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.milanix.musicplayer.player.PlaybackState

/** 音质标签 */

@OptIn(markerClass = [ExperimentalMaterial3Api::class])
internal class QualityBadgedBox(
private val state: State<PlaybackState>
) {
    @Composable
    operator fun invoke() {
        BadgedBox(
            badge = {
                Badge(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.White
                ) {
                    // The state is read inside the badge lambda, so a quality change recomposes
                    // the label text.
                    Text(
                        text = state.value.quality.label,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        ) {
            // The badge is anchored to this content.
            QualityBadgeContent()
        }
    }
}
