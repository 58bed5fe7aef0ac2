/*
 * Draws the full-screen player from a single playback state that PlayerViewModel provides. The
 * centre area switches between a cover image and a synced lyric view. Below it are the title
 * lines, a draggable progress slider, the transport row, and the quality, download and queue
 * buttons. Transport, seek, quality and download actions go to PlayerViewModel as method calls.
 * The queue sheet reads and edits its own playback state through MainViewModel. View mode, drag
 * position and menu flags are local remembered state, so they reset whenever the screen leaves
 * composition. PlaybackControls is stateless and reflects only the flags and callbacks it
 * receives, and formatTime turns the millisecond values into labels.
 */
package com.milanix.musicplayer.ui.screen.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.PlayerLayoutMode
import com.milanix.musicplayer.player.RepeatMode
import com.milanix.musicplayer.ui.components.LrcView
import com.milanix.musicplayer.ui.loadCover
import com.milanix.musicplayer.viewmodel.MainViewModel
import com.milanix.musicplayer.viewmodel.PlayerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 播放页的显示模式（封面 / 歌词） */
internal typealias PlayerViewMode = PlayerLayoutMode

/**
 * Everything below reads the playback snapshot taken at the top, so one recomposition shows a
 * single consistent state. Both view models default to Hilt instances, so callers normally pass
 * nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel = hiltViewModel(),
    mainViewModel: MainViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so position ticks stop driving
    // recomposition while the screen is hidden.
    val state = viewModel.playbackState.collectAsStateWithLifecycle()
    // Read once per recomposition, and the click lambdas built below capture this value. For
    // example, the download items send the quality and queue held in this snapshot.
    val playback = state.value
    // Kept as a State object rather than a delegate because it is passed whole to CoverModeIcon
    // and LyricModeIcon. It lives only in remember, so it starts at COVER again each time the
    // screen enters composition.
    val viewMode = remember { mutableStateOf(PlayerViewMode.COVER) }
    // Holds the slider position while dragging; the seek is sent when the drag ends.
    var seekPosition by remember { mutableStateOf<Float?>(null) }
    // Each flag opens its own DropdownMenu or sheet. Every menu item clears its flag before
    // calling the view model, so the menu closes before the action runs.
    var showQualityMenu by remember { mutableStateOf(false) }
    var showDownloadMenu by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    // Remembered so the same host survives recompositions. The event collector below posts into
    // it.
    val snackbarHostState = remember { SnackbarHostState() }
    // The playing song's cover, loaded off the main thread; null while it loads or when there is none.
    val coverUrl = playback.currentSong?.coverUrl
    // Keyed on coverUrl, so switching to a song with a different URL restarts the producer and
    // cancels any unfinished load for the previous one.
    val cover = produceState<ImageBitmap?>(null, coverUrl) {
        // Cleared first so the previous song's cover is not left on screen while the new one
        // loads. The music-note placeholder shows meanwhile.
        value = null
        // Loading runs on the IO dispatcher. The result is converted to an ImageBitmap, and a null
        // result keeps the placeholder.
        value = withContext(Dispatchers.IO) { loadCover(coverUrl)?.asImageBitmap() }
    }.value

    // Keyed on Unit, so the collector starts once and lives as long as the screen. showSnackbar
    // suspends until the snackbar is gone, so messages are shown one after another and none is
    // dropped.
    LaunchedEffect(Unit) {
        viewModel.playerEvent.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Container and content colours are set by hand to black and white throughout, so the screen
    // does not follow the theme's surface colours.
    Scaffold(
        containerColor = Color.Black,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 封面 / 歌词 模式切换
            Row(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.15f))
            ) {
                // Tapping a tab only writes viewMode. The content Box below switches on the same
                // value.
                ModeTab(selected = viewMode.value == PlayerViewMode.COVER, onClick = { viewMode.value = PlayerViewMode.COVER }) {
                    // CoverModeIcon returns a composable, which is invoked right here.
                    CoverModeIcon(viewMode)()
                }
                ModeTab(selected = viewMode.value == PlayerViewMode.LYRIC, onClick = { viewMode.value = PlayerViewMode.LYRIC }) {
                    LyricModeIcon(viewMode)()
                }
            }

            // weight(1f) gives this area all the height left after the tabs, titles, slider and
            // control rows. The cover or lyrics therefore shrink on short screens instead of
            // pushing the controls off.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Lyric mode is shown whether or not a cover loaded. In cover mode, the note icon
                // stands in while cover is null.
                if (viewMode.value == PlayerViewMode.LYRIC) {
                    // Tapping a lyric line seeks straight through the view model and does not
                    // touch the slider's seekPosition.
                    LrcView(
                        lyrics = playback.lyrics,
                        currentIndex = playback.currentLyricIndex,
                        onSeek = { viewModel.seekTo(it) },
                        isLoading = playback.isLoadingLyrics
                    )
                } else if (cover != null) {
                    Image(cover, contentDescription = "封面", modifier = Modifier.size(200.dp))
                } else {
                    Icon(
                        Icons.Default.MusicNote,
                        contentDescription = "封面",
                        modifier = Modifier.size(200.dp),
                        tint = Color.White.copy(alpha = 0.6f)
                    )
                }
            }

            // With no current song the title shows the not-playing text. The artist Text below
            // gets an empty string but still takes a line of height.
            Text(
                text = playback.currentSong?.title ?: "未在播放",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = playback.currentSong?.artist ?: "",
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // 进度条
            val duration = playback.duration.coerceAtLeast(1L).toFloat()
            // duration is floored at 1 so the value range is never empty: a duration of 0 gives
            // the range 0..1, with the thumb at 0. During a drag, seekPosition replaces the live
            // position so progress updates do not snap the thumb back. The value is clamped, so a
            // reported position of 181000 against a duration of 180000 shows as full. On release,
            // the seek is sent once and seekPosition is cleared, so the slider follows playback
            // again.
            Slider(
                value = (seekPosition ?: playback.position.toFloat()).coerceIn(0f, duration),
                onValueChange = { seekPosition = it },
                onValueChangeFinished = {
                    seekPosition?.let { viewModel.seekTo(it.toLong()) }
                    seekPosition = null
                },
                valueRange = 0f..duration
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Both labels format the playback values, not seekPosition, so during a drag the
                // left label keeps showing the playing position rather than the thumb's.
                Text(formatTime(playback.position), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                Text(formatTime(playback.duration), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            }

            // Callbacks are passed as bound references to PlayerViewModel. The row keeps no state,
            // and each icon updates only when new flags arrive here.
            PlaybackControls(
                shuffle = playback.shuffleEnabled,
                repeatMode = playback.repeatMode,
                playing = playback.isPlaying,
                onToggleShuffle = viewModel::toggleShuffle,
                onPrevious = viewModel::skipToPrevious,
                onPlayPause = viewModel::togglePlayPause,
                onNext = viewModel::skipToNext,
                onToggleRepeat = viewModel::toggleRepeatMode
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // 音质
                Box {
                    IconButton(onClick = { showQualityMenu = true }) {
                        // QualityBadgedBox receives the State object itself and returns a
                        // composable that is invoked here.
                        QualityBadgedBox(state)()
                    }
                    DropdownMenu(expanded = showQualityMenu, onDismissRequest = { showQualityMenu = false }) {
                        // Offers every MusicQuality entry regardless of the song. Choosing one
                        // closes the menu and only calls setQuality.
                        MusicQuality.entries.forEach { quality ->
                            DropdownMenuItem(
                                text = { Text(quality.label) },
                                onClick = {
                                    showQualityMenu = false
                                    viewModel.setQuality(quality)
                                }
                            )
                        }
                    }
                }
                // 下载
                Box {
                    IconButton(onClick = { showDownloadMenu = true }) {
                        Icon(Icons.Default.Download, contentDescription = "下载", tint = Color.White)
                    }
                    DropdownMenu(expanded = showDownloadMenu, onDismissRequest = { showDownloadMenu = false }) {
                        // The current song is downloaded at the quality held in the playback
                        // snapshot. The menu offers no quality choice of its own.
                        DropdownMenuItem(
                            text = { Text("下载当前歌曲") },
                            onClick = {
                                showDownloadMenu = false
                                viewModel.downloadCurrentSong(playback.quality)
                            }
                        )
                        // Sends the queue list together with the same snapshot quality, so every
                        // queued song is requested at one quality.
                        DropdownMenuItem(
                            text = { Text("下载播放队列") },
                            onClick = {
                                showDownloadMenu = false
                                viewModel.downloadQueue(playback.queue, playback.quality)
                            }
                        )
                    }
                }
                // 播放队列 / 最近播放
                IconButton(onClick = { showQueue = true }) {
                    Icon(Icons.Default.QueueMusic, contentDescription = "播放队列", tint = Color.White)
                }
            }
        }
    }

    // The sheet is composed outside the Scaffold and only while showQueue is true. Its dismiss
    // callback is the only place that clears the flag.
    if (showQueue) {
        QueueSheet(mainViewModel = mainViewModel, onDismiss = { showQueue = false })
    }
}

/** 模式切换按钮，选中时白底 */
@Composable
private fun ModeTab(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // clip comes before background and clickable, so both the white fill and the click ripple
    // follow the pill shape. Padding comes last, so it lies inside the clickable area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        content()
    }
}

/** 播放队列与最近播放 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QueueSheet(mainViewModel: MainViewModel, onDismiss: () -> Unit) {
    // The sheet reads playback from MainViewModel, not from PlayerScreen's PlayerViewModel. Its
    // queue and currentIndex come from that view model.
    val playback by mainViewModel.playbackState.collectAsStateWithLifecycle()
    // Starts as an empty list until the history flow first emits, so the recent tab can be briefly
    // blank.
    val history by mainViewModel.playHistory.collectAsStateWithLifecycle(initialValue = emptyList())
    // 0 is the queue tab and 1 is history. The value is remembered inside the sheet, so every
    // opening starts on the queue.
    var tab by remember { mutableIntStateOf(0) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("播放队列") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("最近播放") })
        }
        if (tab == 0) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Clears the queue with no confirmation. The sheet stays open and the list empties
                // once the state updates.
                TextButton(onClick = { mainViewModel.clearQueue() }) { Text("清空") }
            }
            LazyColumn {
                // No key is given, so rows are tracked by position. Clicks and removals pass the
                // index from the latest composition: removing index 2 shifts later songs up, and
                // their rows get the new indexes on the next recomposition.
                itemsIndexed(playback.queue) { index, song ->
                    ListItem(
                        modifier = Modifier.clickable { mainViewModel.playAtIndex(index) },
                        headlineContent = {
                            Text(
                                song.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = if (index == playback.currentIndex) MaterialTheme.colorScheme.primary else Color.Unspecified
                            )
                        },
                        supportingContent = { Text(song.artist, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingContent = {
                            IconButton(onClick = { mainViewModel.removeFromQueue(index) }) {
                                Icon(Icons.Default.Close, contentDescription = "移除")
                            }
                        }
                    )
                }
            }
        } else {
            LazyColumn {
                // History rows replay by entity rather than index and have no remove button.
                itemsIndexed(history) { _, entity ->
                    ListItem(
                        modifier = Modifier.clickable { mainViewModel.playFromHistory(entity) },
                        headlineContent = { Text(entity.songTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text(entity.songArtist, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    )
                }
            }
        }
        // Bottom gap inside the sheet so the last row does not sit flush against the edge.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/** 播放控制：随机、上一首、播放/暂停、下一首、循环 */
@Composable
internal fun PlaybackControls(
    shuffle: Boolean,
    repeatMode: RepeatMode,
    playing: Boolean,
    onToggleShuffle: () -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onToggleRepeat: () -> Unit
) {
    // Five buttons spaced evenly. The centre play/pause button is enlarged to a 64 dp target with
    // a 48 dp icon.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shuffle shows its state only through tint: full white when enabled, half alpha when off.
        IconButton(onClick = onToggleShuffle) {
            Icon(
                Icons.Default.Shuffle,
                contentDescription = "随机播放",
                tint = if (shuffle) Color.White else Color.White.copy(alpha = 0.5f)
            )
        }
        IconButton(onClick = onPrevious) {
            Icon(Icons.Default.SkipPrevious, contentDescription = "上一首", tint = Color.White)
        }
        // The icon and its description both switch on playing, so the button shows the action a
        // tap will take.
        IconButton(onClick = onPlayPause, modifier = Modifier.size(64.dp)) {
            Icon(
                if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (playing) "暂停" else "播放",
                modifier = Modifier.size(48.dp),
                tint = Color.White
            )
        }
        IconButton(onClick = onNext) {
            Icon(Icons.Default.SkipNext, contentDescription = "下一首", tint = Color.White)
        }
        IconButton(onClick = onToggleRepeat) {
            // ONE gets the repeat-one icon, while OFF and ALL share the plain repeat icon and
            // differ only by tint. The content descriptions tell all three apart for
            // accessibility.
            Icon(
                if (repeatMode == RepeatMode.ONE) Icons.Default.RepeatOne else Icons.Default.Repeat,
                contentDescription = when (repeatMode) {
                    RepeatMode.OFF -> "循环关闭"
                    RepeatMode.ALL -> "列表循环"
                    RepeatMode.ONE -> "单曲循环"
                },
                tint = if (repeatMode == RepeatMode.OFF) Color.White.copy(alpha = 0.5f) else Color.White
            )
        }
    }
}

/**
 * Runs PlaybackControls again on the given composer with the captured arguments; the restart
 * lambda PlaybackControlsRestart calls it.
 */
internal fun restartPlaybackControls(
    shuffle: Boolean,
    repeatMode: RepeatMode,
    playing: Boolean,
    onToggleShuffle: () -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onToggleRepeat: () -> Unit,
    outerChanged: Int,
    composer: Composer,
    force: Int
) {
    // Wraps the call in a composable lambda so it can be invoked below with an explicit composer.
    val content: @Composable () -> Unit = {
        PlaybackControls(shuffle, repeatMode, playing, onToggleShuffle, onPrevious, onPlayPause, onNext, onToggleRepeat)
    }
    // The lambda is cast to a function of a Composer and an Int mask, then called with
    // outerChanged after its lowest bit is set by OR with 1.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, outerChanged or 1)
}

/** 音质按钮图标，徽标由 QualityBadgedBox 叠加 */
@Composable
internal fun QualityBadgeContent() {
    // Plain white icon with no badge of its own.
    Icon(Icons.Default.HighQuality, contentDescription = "音质", tint = Color.White)
}

/** 毫秒 → m:ss */
private fun formatTime(ms: Long): String {
    // Integer division drops the sub-second part and negatives clamp to zero. For example, 125999
    // ms gives 125 s and -500 gives 0.
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    // Minutes are not capped and seconds are padded to two digits: 125 s becomes 2:05 and 3725 s
    // becomes 62:05.
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
