/*
 * Turns horizontal drags into track skips. Each drag delta moves a shared offset, clamped to
 * ±maxSwipePx. On release the offset may trigger a skip, then it animates back to zero over 220
 * ms.
 */
package com.milanix.musicplayer.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectSwipeGestures(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    maxSwipePx: Float,
    swipeThresholdPx: Float,
    scope: CoroutineScope,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
) {
    detectHorizontalDragGestures(
        onDragCancel = {
            scope.launch { swipeOffset.animateTo(0f, animationSpec = tween(durationMillis = 220)) }
        },
        onDragEnd = {
            val currentOffset = swipeOffset.value
            when {
                // A left swipe past the threshold skips to the next track and a right swipe skips
                // to the previous one. With a threshold of 80, an offset of -95 calls onSkipNext
                // and -60 calls nothing.
                currentOffset < -swipeThresholdPx -> onSkipNext()
                currentOffset > swipeThresholdPx -> onSkipPrevious()
            }
            scope.launch { swipeOffset.animateTo(0f, animationSpec = tween(durationMillis = 220)) }
        },
        onHorizontalDrag = { _, dragAmount ->
            scope.launch {
                // snapTo makes the offset follow the finger with no lag. With maxSwipePx 140, an
                // offset of 120 plus a drag of 30 clamps to 140.
                swipeOffset.snapTo((swipeOffset.value + dragAmount).coerceIn(-maxSwipePx, maxSwipePx))
            }
        }
    )
}
