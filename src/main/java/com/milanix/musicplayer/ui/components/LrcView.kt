/*
 * Shows timed lyric lines in a scrolling list that keeps the current line a little above the
 * middle of the screen, fades and enlarges rows by their distance from it, and seeks playback to a
 * line when it is tapped. A new lyrics list resets the scroll state; each change of currentIndex
 * scrolls to that row, but only after the list's height has been measured. A press or a scroll the
 * view did not start sets isUserScrolling, which pauses auto-scroll for 3 seconds. That flag is
 * shared by the effects, the gesture handler and the timers that clear it.
 */
package com.milanix.musicplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.milanix.musicplayer.domain.model.LyricLine

import kotlin.math.abs

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every row is forced to this height, so long text is cut off with an ellipsis instead of making
 * the row taller.
 */
private val LyricItemHeightDp = 64.dp
/**
 * This padding sits above the first row and below the last, so the first and last lines can still
 * scroll down toward the middle.
 */
private val LyricVerticalPadding = 120.dp

@Composable
fun LrcView(
    lyrics: List<LyricLine>,
    currentIndex: Int,
    onSeek: (timeMs: Long) -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false
) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // This stays 0 until the LazyColumn is measured, and auto-scroll is skipped while it is 0.
    var containerHeight by remember { mutableIntStateOf(0) }
    // While true, changes of currentIndex do not move the list.
    var isUserScrolling by remember { mutableStateOf(false) }
    // This holds the 3-second timer started after a tap. The next press cancels it, so an older
    // timer cannot clear the flag while the finger is still down.
    var autoScrollJob by remember { mutableStateOf<Job?>(null) }
    // A value of -1 means no row has been scrolled to yet. It is used to ignore a repeat of the
    // same index and to tell the view's own scrolling apart from the user's.
    var lastScrolledIndex by remember { mutableIntStateOf(-1) }
    // The first scroll after lyrics load jumps straight to the row; later scrolls animate.
    var isFirstLayout by remember { mutableStateOf(true) }
    
    val density = LocalDensity.current
    val itemHeightPx = with(density) { LyricItemHeightDp.roundToPx() }
    val centerOffsetPx = with(density) { 60.dp.roundToPx() } // 让当前行略高于屏幕中心
    // Item offsets start below the top content padding, so the scroll offsets below add it back.
    val topPaddingPx = with(density) { LyricVerticalPadding.roundToPx() }

    // This effect is keyed on the list itself, so a new song's lyrics clear every flag and go back
    // to the top. The next currentIndex change then jumps to its row without animation.
    LaunchedEffect(lyrics) {
        // 歌词变化时重置状态
        isFirstLayout = true
        lastScrolledIndex = -1
        isUserScrolling = false
        if (lyrics.isNotEmpty()) {
            listState.scrollToItem(0, 0)
        }
    }

    val isScrolling = listState.isScrollInProgress

    // A scroll counts as the user's only when lastScrolledIndex differs from currentIndex. The
    // animation this view starts runs after lastScrolledIndex has been set to currentIndex, so it
    // does not set the flag.
    LaunchedEffect(isScrolling) {
        if (isScrolling && lastScrolledIndex != currentIndex) {
            isUserScrolling = true
        }
    }

    // Setting the flag to true starts the 3-second delay. Setting it to true again while it is
    // already true does not restart the delay, because the key does not change.
    LaunchedEffect(isUserScrolling) {
        if (isUserScrolling) {
            delay(3000) // 用户滚动后3秒恢复自动滚动
            isUserScrolling = false
        }
    }

    // This needs a measured height, an index inside the list, and no user scroll in progress. An
    // index that arrives while any of these fails is dropped.
    LaunchedEffect(currentIndex) {
        if (containerHeight > 0 && currentIndex >= 0 && currentIndex < lyrics.size && !isUserScrolling) {
            if (lastScrolledIndex == currentIndex) return@LaunchedEffect
            lastScrolledIndex = currentIndex

            if (isFirstLayout) {
                isFirstLayout = false
                // 首次定位使用 scrollToItem 直接跳到目标行，不做动画
                // 使用 itemIndex + offset 参数，屏幕中心对齐后整体上移约半 item，使当前歌词更靠中上
                val targetOffsetPx = -containerHeight / 2 + centerOffsetPx + topPaddingPx
                listState.scrollToItem(currentIndex, targetOffsetPx)
            } else {
                // 平滑过渡使用 animateScrollToItem，并同样应用 offset 保证中心对齐时微上移
                val targetOffsetPx = -containerHeight / 2 + centerOffsetPx + topPaddingPx
                // If currentIndex changes before the animation ends, the effect restarts, which
                // cancels this animation and starts one to the new row.
                listState.animateScrollToItem(currentIndex, targetOffsetPx)
            }
        }
    }

    // The two gradient boxes come before the list in code but have zIndex 1, so they are drawn
    // over the lyrics at the top and bottom edges.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 顶部渐变遮罩
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.8f),
                            Color.Transparent
                        )
                    )
                )
                .zIndex(1f)
        )

        // 底部渐变遮罩
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.9f)
                        )
                    )
                )
                .zIndex(1f)
        )

        // With no lines there is no LazyColumn, so containerHeight is never measured and
        // auto-scroll stays off.
        if (lyrics.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isLoading) "加载歌词中..." else "暂无歌词",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { containerHeight = it.height }
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onPress = {
                                isUserScrolling = true
                                autoScrollJob?.cancel()
                            },
                            onTap = { offset ->
                                // Row offsets start below the top content padding, so the
                                // tap is moved into that frame first.
                                val y = offset.y + listState.layoutInfo.viewportStartOffset
                                val tappedItem = listState.layoutInfo.visibleItemsInfo.firstOrNull {
                                    // This finds the visible row whose vertical extent contains
                                    // the tap. Taps where no row is drawn match no row.
                                    y >= it.offset && y < (it.offset + it.size)
                                }
                                if (tappedItem != null && tappedItem.index >= 0 && tappedItem.index < lyrics.size) {
                                    onSeek(lyrics[tappedItem.index].timeMs)
                                }
                                autoScrollJob = coroutineScope.launch {
                                    delay(3000)
                                    isUserScrolling = false
                                }
                            }
                        )
                    },
                state = listState,
                contentPadding = PaddingValues(vertical = LyricVerticalPadding),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Rows have no keys, so the animated alpha and scale values stay with each
                // position in the list.
                items(lyrics.size) { index ->
                    val line = lyrics[index]
                    val isCur = index == currentIndex
                    // When currentIndex is -1, no row is current and row 0 has distance 1.
                    val distance = abs(index - currentIndex)
                    
                    // 越远越淡
                    val alpha by androidx.compose.animation.core.animateFloatAsState(
                        targetValue = when {
                            isCur -> 1f
                            distance == 1 -> 0.6f
                            distance == 2 -> 0.35f
                            else -> 0.2f
                        },
                        animationSpec = androidx.compose.animation.core.tween(
                            durationMillis = 400,
                            easing = androidx.compose.animation.core.FastOutSlowInEasing
                        ),
                        label = "alpha"
                    )
                    
                    // graphicsLayer scales only how the row is drawn, so the 1.1 enlargement
                    // leaves its layout height at 64 dp and the scroll offsets stay correct.
                    val scale by androidx.compose.animation.core.animateFloatAsState(
                        targetValue = if (isCur) 1.1f else 1f,
                        animationSpec = androidx.compose.animation.core.tween(
                            durationMillis = 400,
                            easing = androidx.compose.animation.core.FastOutSlowInEasing
                        ),
                        label = "scale"
                    )

                    Column(
                        modifier = Modifier
                            .fillMaxWidth(0.92f)
                            .height(LyricItemHeightDp)
                            .padding(vertical = 6.dp)
                            .alpha(alpha)
                            .then(
                                Modifier.graphicsLayer {
                                    scaleX = scale
                                    scaleY = scale
                                }
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // 原文
                        Text(
                            text = line.text,
                            color = if (isCur) Color.White else Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = if (isCur) 20.sp else 17.sp,
                                fontWeight = if (isCur) FontWeight.Bold else FontWeight.Normal,
                                letterSpacing = 0.5.sp
                            ),
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )

                        // 翻译
                        if (line.translation.isNotBlank()) {
                            // Lines with a blank translation show only the original text, with no
                            // spacer and no second line.
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = line.translation,
                                color = if (isCur) Color.White.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.5f),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontSize = if (isCur) 14.sp else 13.sp
                                ),
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
