package com.milanix.musicplayer.ui.components

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.viewmodel.MainViewModel
import com.milanix.musicplayer.viewmodel.PlayerViewModel
import kotlin.math.roundToInt

/** 底部迷你播放器：有当前歌曲时显示 */
@Composable
fun MiniPlayer(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MainViewModel = hiltViewModel(),
    playerViewModel: PlayerViewModel = hiltViewModel()
) {
    val state by viewModel.playbackState.collectAsStateWithLifecycle()
    val isLiked by viewModel.isLiked.collectAsStateWithLifecycle()
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        viewModel.event.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    val song = state.currentSong ?: return
    MiniPlayer(
        song = song,
        isPlaying = state.isPlaying,
        progress = if (state.duration > 0) state.position.toFloat() / state.duration else 0f,
        onPlayPause = playerViewModel::togglePlayPause,
        onSkipNext = viewModel::skipToNext,
        onSkipPrevious = viewModel::skipToPrevious,
        onClick = onClick,
        onLikeClick = { viewModel.toggleFavorite(song) },
        onSwipeNext = viewModel::skipToNext,
        onSwipePrevious = viewModel::skipToPrevious,
        isLiked = isLiked,
        currentLyric = state.lyrics.getOrNull(state.currentLyricIndex)?.text ?: "",
        modifier = modifier
    )
}

@Composable
fun MiniPlayer(
    song: Song,
    isPlaying: Boolean,
    progress: Float,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onClick: () -> Unit,
    onLikeClick: () -> Unit,
    onSwipeNext: () -> Unit,
    onSwipePrevious: () -> Unit,
    isLiked: Boolean = false,
    currentLyric: String = "",
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val swipeOffset = remember { Animatable(0f) }
    val density = LocalDensity.current
    val maxSwipePx = with(density) { 120.dp.toPx() }
    val swipeThresholdPx = with(density) { 60.dp.toPx() }

    Surface(modifier = modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        Column {
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .pointerInput(onSwipeNext, onSwipePrevious) {
                        detectSwipeGestures(swipeOffset, maxSwipePx, swipeThresholdPx, scope, onSwipeNext, onSwipePrevious)
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
                ) {
                    Text(
                        text = song.title,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // 正在播放的歌词行，没有时显示歌手
                    Text(
                        text = currentLyric.ifBlank { song.artist },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = onLikeClick) {
                    MiniPlayerLikeIcon(isLiked)
                }
                IconButton(onClick = onSkipPrevious) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "上一首")
                }
                IconButton(onClick = onPlayPause) {
                    Icon(
                        if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "暂停" else "播放"
                    )
                }
                IconButton(onClick = onSkipNext) {
                    Icon(Icons.Default.SkipNext, contentDescription = "下一首")
                }
            }
        }
    }
}

/**
 * Runs MiniPlayer again on the given composer with the captured arguments; the restart lambda
 * MiniPlayerRestart calls it.
 */
internal fun restartMiniPlayer(
    song: Song,
    isPlaying: Boolean,
    progress: Float,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onClick: () -> Unit,
    onLikeClick: () -> Unit,
    onSwipeNext: () -> Unit,
    onSwipePrevious: () -> Unit,
    isLiked: Boolean,
    currentLyric: String,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    val content: @Composable () -> Unit = {
        MiniPlayer(
            song, isPlaying, progress, onPlayPause, onSkipNext, onSkipPrevious, onClick,
            onLikeClick, onSwipeNext, onSwipePrevious, isLiked, currentLyric, modifier
        )
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed or 1)
}
