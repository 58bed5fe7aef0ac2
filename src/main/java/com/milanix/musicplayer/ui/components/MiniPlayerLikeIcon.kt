/*
 * Draws the mini player's heart. The liked flag alone picks the filled or outlined heart, the
 * spoken description, and an error-colored or muted tint.
 */
package com.milanix.musicplayer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun MiniPlayerLikeIcon(
    isLiked: Boolean,
) {
    Icon(
        imageVector = if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = if (isLiked) "取消喜欢" else "喜欢",
        tint = if (isLiked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
