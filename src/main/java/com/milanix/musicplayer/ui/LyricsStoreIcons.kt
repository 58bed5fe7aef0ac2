package com.milanix.musicplayer.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's icons, taken from the Material icon set. */
object LyricsStoreIcons {
    val Download: ImageVector = Icons.Filled.Download
    val Search: ImageVector = Icons.Filled.Search
    val Library: ImageVector = Icons.Filled.LibraryMusic
    val Settings: ImageVector = Icons.Filled.Settings
    val Player: ImageVector = Icons.Filled.PlayCircle
}

/** Draws an icon in the current content colour, so the bar tints it for its selected state. */
@Composable
fun LyricsStoreMonochromeIcon(icon: ImageVector, modifier: Modifier = Modifier) {
    Icon(imageVector = icon, contentDescription = null, modifier = modifier)
}

/** Placeholder for the plugin tab's own art: one solid shape in the theme's primary colour. */
@Composable
fun KeepIcon(modifier: Modifier = Modifier, tint: Color = Color.Unspecified) {
    Icon(
        imageVector = Icons.Filled.Extension,
        contentDescription = null,
        modifier = modifier,
        tint = if (tint == Color.Unspecified) MaterialTheme.colorScheme.primary else tint
    )
}
