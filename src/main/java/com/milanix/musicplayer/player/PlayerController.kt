/*
 * Turns Song objects into playback on a media3 MediaController bound to MusicPlaybackService, and
 * publishes what the UI shows through one PlaybackState flow plus an error-message flow. connect()
 * must run first. play() and playLocalFile() wait about three seconds for the controller, while
 * the other controls do nothing while it is null. A streamed song's link is resolved through
 * plugin sources: first the requested quality, then lower qualities, then a search on the other
 * sources. Lyrics are found the same way. The player listener maps the current media item index
 * back into songQueue, checks the decoded format against the claimed quality, and refetches links
 * after container parse errors.
 */
package com.milanix.musicplayer.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.milanix.musicplayer.data.local.dao.PlayHistoryDao
import com.milanix.musicplayer.data.plugin.manager.PluginManager
import com.milanix.musicplayer.data.plugin.protocol.SearchType
import com.milanix.musicplayer.data.settings.PlaybackSettingsManager
import com.milanix.musicplayer.domain.model.LyricLine
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.player.service.MusicPlaybackService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * One instance per Hilt singleton component, so the controller, songQueue and state are shared by
 * every screen that injects it.
 */
@Singleton
class PlayerController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pluginManager: PluginManager,
    private val playHistoryDao: PlayHistoryDao,
    private val playbackSettingsManager: PlaybackSettingsManager
) {
    /**
     * Null until the async build in connect() completes, and again after disconnect(). Every
     * control call uses ?. and does nothing while it is null.
     */
    private var controller: MediaController? = null
    /**
     * Kept so disconnect() can hand it to releaseFuture whether or not the build has finished.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /**
     * Single source of truth for the UI. The listener, the public controls and several IO
     * coroutines all write to it through update.
     */
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /**
     * Default MutableSharedFlow has no replay and no buffer: an emit with no collector is dropped,
     * and with collectors it suspends until each one receives it.
     */
    private val _error = MutableSharedFlow<String>()
    val error: SharedFlow<String> = _error.asSharedFlow()

    // ========== URL 过期自动重试 ==========
    private var retryJob: Job? = null
    /**
     * Counts link refetches for the current track and is compared against MAX_URL_RETRIES (2) in
     * onPlayerError. play(), playList() and any transition that is not a playlist change set it
     * back to 0.
     */
    private var urlRetryCount = 0

    // 内部队列管理
    private val songQueue = mutableListOf<Song>()

    /**
     * Builds the controller asynchronously. The listener runs on whatever thread completes the
     * future, because directExecutor does no thread hop.
     */
    fun connect() {
        val sessionToken = SessionToken(
            context,
            ComponentName(context, MusicPlaybackService::class.java)
        )
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        controllerFuture?.addListener(
            {
                // Only a completed future that was not cancelled is read. Otherwise controller
                // stays null and playback controls keep doing nothing.
                controller = if (controllerFuture?.isDone == true && !controllerFuture!!.isCancelled) {
                    controllerFuture?.get()
                } else null
                // Until this listener is attached, no player events reach _state, so isPlaying,
                // currentSong and duration stay unchanged.
                controller?.addListener(playerListener)
            },
            MoreExecutors.directExecutor()
        )
    }

    /**
     * The listener is removed before release so that no callbacks touch _state for a controller
     * that is going away.
     */
    fun disconnect() {
        controller?.removeListener(playerListener)
        // releaseFuture cancels a build that is still pending, or releases the controller that the
        // future produced.
        controllerFuture?.let { future ->
            MediaController.releaseFuture(future)
        }
        controller = null
    }

    /**
     * Translates player events into PlaybackState changes. It also runs the quality check and the
     * retry and skip handling for errors.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Cancelling the pending retry keeps a refetch for the previous track from replacing
            // the new one. A playlist change (a new list, or the retry's own replacement) leaves
            // the count to play() and playList(), so the retry cap holds.
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) urlRetryCount = 0 // 切歌重置重试计数
            retryJob?.cancel()
            // The player's item index is used directly as an index into songQueue, so both lists
            // must hold the same songs in the same order. With a 3-song queue at item 1, song is
            // songQueue[1]. A null controller gives -1, and getOrNull then gives a null song.
            val index = controller?.currentMediaItemIndex ?: -1
            val song = songQueue.getOrNull(index)
            // Per-track fields are cleared here. actualQuality and audioDetail are filled in again
            // by verifyQuality once the new track's format is known, and lyrics by loadLyrics.
            _state.update { it.copy(
                currentSong = song,
                position = 0L,
                currentIndex = index,
                actualQuality = null,
                audioDetail = "",
                lyrics = emptyList(),
                currentLyricIndex = -1
            ) }
            // Lyrics load asynchronously. loadLyrics drops its result if currentSong has changed
            // by the time it finishes.
            song?.let { loadLyrics(it) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Duration is only reliable once the player is READY. media3 reports C.TIME_UNSET when
            // the media gives none.
            if (playbackState == Player.STATE_READY) {
                _state.update { it.copy(
                    duration = controller?.duration ?: 0L
                ) }
                // 播放就绪时校验音质
                verifyQuality()
            }
        }

        // A new track selection can change the decoded format without a READY transition, so the
        // quality is checked again here.
        override fun onTracksChanged(tracks: Tracks) {
            // 音轨变化时重新校验（切歌/切音质后 ExoPlayer 解码格式变化）
            verifyQuality()
        }

        // Sorts the error into one of three cases: refetch the link, skip a missing local file, or
        // report the error through the error flow.
        override fun onPlayerError(error: PlaybackException) {
            android.util.Log.e(TAG, "ExoPlayer error: ${error.message}", error)
            // Container parsing errors are treated as an expired link. Retries are capped at
            // MAX_URL_RETRIES per track, and the count resets on a move to another track and after
            // a successful play() or playList().
            val isUrlExpired = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                    || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
            val isFileNotFound = error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND

            // The song comes from state, not from the player's item, so it matches what the last
            // transition or play call stored.
            val currentSong = _state.value.currentSong
            // With MAX_URL_RETRIES = 2, the first and second parse errors on a track each start a
            // refetch. A third error falls through to the generic error message.
            if (isUrlExpired && currentSong != null && urlRetryCount < MAX_URL_RETRIES) {
                urlRetryCount++
                android.util.Log.w(TAG, "播放链接可能已过期，自动重新获取（第 $urlRetryCount 次）: ${currentSong.title}")
                retryJob?.cancel()
                // A standalone IO scope is used. Keeping the job in retryJob lets a track change
                // or a later error cancel it.
                retryJob = CoroutineScope(Dispatchers.IO).launch {
                    // 重新获取播放链接并重建 MediaItem
                    try {
                        // If no source is found or no link comes back, the coroutine ends without
                        // emitting any error.
                        val source = pluginManager.getSource(currentSong.sourceId) ?: return@launch
                        // The refetch asks for the quality stored in state. That is the requested
                        // quality, even when play() succeeded with a lower fallback.
                        val playUrl = source.getPlayUrl(currentSong, _state.value.quality)
                        if (playUrl == null || playUrl.url.isNullOrBlank()) return@launch
                        val mediaItem = MusicPlaybackService.songToMediaItem(currentSong, playUrl.url, playUrl.format)
                        // MediaController calls must be made on the thread of its application
                        // looper, which is main here.
                        withContext(Dispatchers.Main) {
                            controller?.apply {
                                // Only the failing item is replaced, so the player's playlist
                                // stays in step with songQueue.
                                replaceMediaItem(currentMediaItemIndex, mediaItem)
                                prepare()
                                play()
                            }
                        }
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "重新获取播放链接失败: ${e.message}")
                    }
                }
            } else if (isFileNotFound && currentSong != null) {
                android.util.Log.w(TAG, "播放文件不存在，跳过: ${currentSong.title}")
                // 本地文件不存在：跳过当前歌曲
                CoroutineScope(Dispatchers.Main).launch {
                    skipToNext()
                }
            } else {
                // Any other failure becomes a user-facing message. The launch is needed because
                // emit suspends.
                CoroutineScope(Dispatchers.Main).launch {
                    _error.emit("播放失败: ${error.message ?: "未知错误"}")
                }
            }
        }
    }

    /**
     * Resolves a playable link and starts a one-song queue. It throws IllegalStateException when
     * there is no source, no link after every fallback, or no controller, so callers must catch. A
     * non-blank filePath bypasses all plugin lookups.
     */
    suspend fun play(song: Song, quality: MusicQuality = MusicQuality.HIGH) {
        android.util.Log.d("PlayerController", "play: ${song.title} sourceId=${song.sourceId}")

        // 本地文件优先播放
        val localFilePath = song.filePath
        if (!localFilePath.isNullOrBlank()) {
            android.util.Log.d("PlayerController", "Playing local file: $localFilePath")
            playLocalFile(song, localFilePath)
            return
        }

        val source = pluginManager.getSource(song.sourceId)
            ?: throw IllegalStateException("未找到音源: ${song.sourceId}")
        android.util.Log.d("PlayerController", "getPlayUrl for ${song.platformId}")

        // A null result and a blank URL both count as a miss, here and at every later check.
        var playUrl = source.getPlayUrl(song, quality)

        // ===== 音质递降：原源在指定音质拿不到时，自动尝试更低品质 =====
        if (playUrl == null || playUrl.url.isNullOrBlank()) {
            // Asking for HI_RES tries LOSSLESS, HIGH and STANDARD in that order. Asking for
            // STANDARD gives an empty chain, so no lower-quality retry happens.
            val fallbackChain = qualityFallbackChain(quality)
            for (fallbackQuality in fallbackChain) {
                android.util.Log.d("PlayerController", "质量降级重试 ${quality.label} → ${fallbackQuality.label}")
                playUrl = source.getPlayUrl(song, fallbackQuality)
                if (playUrl != null && !playUrl.url.isNullOrBlank()) break
            }
        }

        if (playUrl == null || playUrl.url.isNullOrBlank()) {
            // Fallback: search other sources for matching song
            android.util.Log.w("PlayerController", "Original source failed, trying fallback sources...")
            // Cross-source search starts only after every quality on the original source has
            // failed. The song's own plugin is excluded by comparing pluginId with sourceId.
            val allSources = pluginManager.getAllSources().filter { it.pluginId != song.sourceId }
            
            sourceLoop@ for (fallbackSource in allSources) {
                try {
                    val searchResult = fallbackSource.search("${song.title} ${song.artist}", page = 1, type = SearchType.SONG)
                    // Only the first credited artist is matched. For example "A、B" or "A,B" both
                    // become "A".
                    val originalArtists = song.artist.split(",", "、").first().trim()
                    // Live, remix, cover and similar versions are told apart by keywords, so the
                    // original is not replaced by a different recording.
                    val originalType = songVersionType(song.title)
                    // 找到标题+艺术家都匹配的最佳候选，按版本类型优先级排序
                    val matched = searchResult.songs
                        .filter { result ->
                            result.title.equals(song.title, ignoreCase = true) ||
                                (result.title.contains(song.title, ignoreCase = true) && 
                                 result.artist.contains(originalArtists, ignoreCase = true))
                        }
                        .minByOrNull { result ->
                            // 排序优先级（数字越小越好）:
                            // 1. 标题+艺术家精确 + 版本一致
                            // 2. 标题精确 + 版本一致
                            // 3. 标题+艺术家精确 + 版本不同
                            // 4. 标题精确 + 版本不同
                            // 5. 其他模糊匹配
                            val titleMatch = result.title.equals(song.title, ignoreCase = true)
                            val artistMatch = result.artist.contains(originalArtists, ignoreCase = true)
                            val typeMatch = songVersionType(result.title) == originalType
                            // A lower rank is better, and minByOrNull keeps the first candidate
                            // with the lowest rank. Original "Song": "song" by another artist with
                            // the same version ranks 1, and "Song (Live)" by the same artist ranks
                            // 4, since only an exact title counts as titleMatch.
                            when {
                                titleMatch && artistMatch && typeMatch -> 0
                                titleMatch && typeMatch -> 1
                                titleMatch && artistMatch -> 2
                                titleMatch -> 3
                                else -> 4
                            }
                        }
                    // matched is null when no result passes the filter. That source is then
                    // abandoned without trying any of its results.
                    if (matched != null) {
                        // 尝试目标音质 → 降级链
                        val qualityChain = listOf(quality) + qualityFallbackChain(quality)
                        // On a fallback source, the requested quality is tried again before the
                        // lower ones, because that source has not been asked yet.
                        for (fq in qualityChain) {
                            val candidateUrl = fallbackSource.getPlayUrl(matched, fq)
                            if (candidateUrl != null && !candidateUrl.url.isNullOrBlank()) {
                                android.util.Log.d("PlayerController", "Fallback ${fallbackSource.pluginName} matched: ${matched.title} @${fq.label}")
                                playUrl = candidateUrl
                                // The labeled break leaves both the quality loop and the source
                                // loop on the first usable link.
                                break@sourceLoop
                            }
                        }
                    }
                } catch (e: Exception) {
                    // An exception from one source only moves the search on to the next source.
                    android.util.Log.w("PlayerController", "Fallback ${fallbackSource.pluginName} failed: ${e.message}")
                }
            }
        }

        if (playUrl == null || playUrl.url.isNullOrBlank()) {
            throw IllegalStateException("无法获取播放链接，该歌曲可能有版权限制")
        }
        android.util.Log.d("PlayerController", "playUrl=${playUrl.url.take(100)}")

        // Polls every 100 ms, up to 30 times, so about 3 seconds, for connect() to finish before
        // giving up.
        val ctrl = controller ?: run {
            // Wait for MediaController to be ready
            var attempts = 0
            while (controller == null && attempts < 30) {
                delay(100)
                attempts++
            }
            controller
        }

        if (ctrl == null) throw IllegalStateException("播放服务未连接")

        // The URL and format come from whichever source and quality succeeded.
        val mediaItem = MusicPlaybackService.songToMediaItem(song, playUrl.url, playUrl.format)
        // songQueue is reset before the player gets the item, so the transition listener finds the
        // song at index 0.
        setQueue(listOf(song))
        // Controller calls go to Main. The lookups above may run on any dispatcher the caller
        // chose.
        withContext(Dispatchers.Main) {
            ctrl.setMediaItem(mediaItem)
            ctrl.prepare()
            ctrl.play()
        }
        // 切歌成功，重置 URL 重试计数
        urlRetryCount = 0
        // State keeps the requested quality, not the one that actually resolved. verifyQuality
        // later records what was decoded as actualQuality.
        _state.update { it.copy(
            currentSong = song,
            quality = quality
        ) }
        // 加载歌词
        loadLyrics(song)
        android.util.Log.d("PlayerController", "play started")
        // Fire-and-forget, so a slow database write does not delay the caller.
        recordPlayHistory(song)
    }

    private fun recordPlayHistory(song: Song) {
        // Runs in its own IO scope. Nothing waits for it and nothing cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            playHistoryDao.saveHistory(song)
        }
    }

    /**
     * Links are resolved one by one for every song before anything plays, at the requested quality
     * only, with no quality or cross-source fallback. A song whose lookup fails gets an empty URL,
     * so the item list stays index-aligned with songQueue.
     */
    suspend fun playList(songs: List<Song>, startIndex: Int = 0, quality: MusicQuality = MusicQuality.HIGH) {
        // An empty list leaves the queue, the player and the state untouched.
        if (songs.isEmpty()) return

        // 更新内部队列
        songQueue.clear()
        songQueue.addAll(songs)

        val mediaItems = songs.map { song ->
            try {
                val source = pluginManager.getSource(song.sourceId)
                val playUrl = source?.getPlayUrl(song, quality)
                MusicPlaybackService.songToMediaItem(song, playUrl?.url ?: "", playUrl?.format)
            } catch (e: Exception) {
                android.util.Log.w("PlayerController", "获取播放链接失败: ${song.title}, ${e.message}")
                MusicPlaybackService.songToMediaItem(song, "")
            }
        }

        // If the controller is null, songQueue and state are still replaced but nothing plays.
        // There is no waiting as in play().
        controller?.apply {
            setMediaItems(mediaItems, startIndex, 0)
            prepare()
            play()
        }
        urlRetryCount = 0

        // No lyrics are loaded here. They come from onMediaItemTransition when the player changes
        // item. An out-of-range startIndex gives a null currentSong.
        _state.update { it.copy(
            queue = songs,
            currentIndex = startIndex,
            currentSong = songs.getOrNull(startIndex),
            quality = quality
        ) }
    }

    /** 设置播放队列，songQueue 与播放器的条目保持同序 */
    fun setQueue(songs: List<Song>, startIndex: Int = 0) {
        // Only the internal list and state change. The caller must keep the player's items in the
        // same order.
        songQueue.clear()
        songQueue.addAll(songs)
        _state.update { it.copy(queue = songs, currentIndex = startIndex) }
    }

    /**
     * pause, resume, seek and skip pass straight through to the controller. State follows later
     * through the listener callbacks.
     */
    fun pause() {
        controller?.pause()
    }

    fun resume() {
        controller?.play()
    }

    fun seekTo(positionMs: Long) {
        controller?.seekTo(positionMs)
    }

    /**
     * What "next" means, including wrapping or repeating, depends on the repeat and shuffle modes
     * already set on the player.
     */
    fun skipToNext() {
        controller?.seekToNext()
    }

    fun skipToPrevious() {
        controller?.seekToPrevious()
    }

    /** 从队列中移除指定索引的歌曲 */
    fun removeFromQueue(index: Int) {
        // An out-of-range index is ignored, so songQueue and the player's items can never differ
        // in length because of a bad index.
        if (index < 0 || index >= songQueue.size) return

        // 更新内部队列
        songQueue.removeAt(index)

        // 移除播放器中的 MediaItem
        controller?.removeMediaItem(index)

        // 计算新的当前索引
        val currentIdx = _state.value.currentIndex
        // With 5 songs and current 2: removing 0 gives 1, and removing 4 keeps 2. Removing 2 keeps
        // 2, which now points at the following song. With 3 songs and current 2, removing 2 gives
        // coerceAtMost(1), which is 1. An emptied queue gives -1.
        val newIndex = when {
            currentIdx == index -> index.coerceAtMost(songQueue.size - 1) // 删除的是当前歌曲
            currentIdx > index -> currentIdx - 1 // 删除了前面的歌曲
            else -> currentIdx
        }

        // A copy is published so later changes to songQueue do not show through the state's list.
        _state.update { it.copy(
            queue = songQueue.toList(),
            currentIndex = newIndex,
            currentSong = songQueue.getOrNull(newIndex)
        ) }
    }

    /** 跳转到队列中指定索引的歌曲 */
    fun playAtIndex(index: Int) {
        // Same bounds check as removeFromQueue. An invalid index neither seeks nor changes state.
        if (index < 0 || index >= songQueue.size) return

        // Jumps to the start of the chosen item.
        controller?.seekTo(index, 0)
        controller?.play()

        // 手动更新 UI 状态 + 加载歌词
        val song = songQueue.getOrNull(index) ?: return
        // State is set at once instead of waiting for the transition callback. That callback sets
        // the same fields and loads lyrics again.
        _state.update { it.copy(
            currentIndex = index,
            currentSong = song,
            position = 0L,
            lyrics = emptyList(),
            currentLyricIndex = -1
        ) }
        loadLyrics(song)
    }

    /**
     * Resets both lists and every per-track field, using -1 as the "no current song" index.
     */
    fun clearQueue() {
        songQueue.clear()
        controller?.clearMediaItems()
        _state.update { it.copy(
            queue = emptyList(),
            currentIndex = -1,
            currentSong = null,
            position = 0L,
            duration = 0L
        ) }
    }

    /**
     * Cycles OFF → ALL → ONE → OFF. The next mode comes from state, not from the player, so both
     * must start in step.
     */
    fun toggleRepeatMode() {
        val newMode = when (_state.value.repeatMode) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        // Maps the app's enum onto media3's integer repeat constants.
        controller?.repeatMode = when (newMode) {
            RepeatMode.OFF -> Player.REPEAT_MODE_OFF
            RepeatMode.ONE -> Player.REPEAT_MODE_ONE
            RepeatMode.ALL -> Player.REPEAT_MODE_ALL
        }
        _state.update { it.copy(repeatMode = newMode) }
    }

    /**
     * Only the player's playback order changes. currentMediaItemIndex still refers to playlist
     * order, so songQueue lookups remain valid.
     */
    fun toggleShuffle() {
        val newShuffle = !_state.value.shuffleEnabled
        controller?.shuffleModeEnabled = newShuffle
        _state.update { it.copy(shuffleEnabled = newShuffle) }
    }

    /**
     * Without a current song, only the stored quality changes, and it is used by the next play or
     * refetch.
     */
    fun setQuality(quality: MusicQuality) {
        // 切换音质时，重新加载当前歌曲
        val currentSong = _state.value.currentSong ?: run {
            _state.update { it.copy(quality = quality) }
            return
        }

        // 更新状态
        _state.update { it.copy(quality = quality) }

        // 保存当前播放位置
        val savedPosition = controller?.currentPosition ?: 0L

        // 重新播放当前歌曲
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Goes through play(), so the queue becomes this single song and the full source
                // and quality fallback applies.
                play(currentSong, quality)

                // 等待加载完成后跳转回原位置
                if (savedPosition > 1000L) {
                    delay(600)
                    withContext(Dispatchers.Main) {
                        controller?.seekTo(savedPosition)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("PlayerController", "切换音质失败: ${e.message}")
                // A failure leaves the new quality in state even though the reload did not happen.
                _error.emit("切换音质失败: ${e.message}")
            }
        }
    }

    /**
     * Fetches lyrics off the main thread and writes them only if the same song is still current.
     * The song id is captured before launch for that check.
     */
    private fun loadLyrics(song: Song) {
        val songId = song.id
        CoroutineScope(Dispatchers.IO).launch {
            // 0. 检查歌词开关
            var lyricEnabled = true
            try {
                // first() reads the setting's current value once. If reading fails, lyrics stay
                // enabled.
                lyricEnabled = playbackSettingsManager.lyricEnabled.first()
            } catch (e: Exception) { /* 读取设置失败，默认开启 */ }
            if (!lyricEnabled) {
                android.util.Log.d("PlayerController", "歌词功能已关闭")
                // With lyrics turned off, the list is cleared and the loading flag is turned off.
                _state.update { it.copy(lyrics = emptyList(), isLoadingLyrics = false) }
                return@launch
            }

            // 1. 清空旧歌词，显示加载状态
            _state.update { it.copy(lyrics = emptyList(), currentLyricIndex = -1, isLoadingLyrics = true) }

            try {
                // 2. 当前源获取歌词
                val source = pluginManager.getSource(song.sourceId)
                // A failing source counts as having no lyrics, so the cross-source search still
                // runs.
                var lyrics = try {
                    source?.getLyric(song) ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }

                // 3. 如果当前源没有歌词，尝试从其他源搜索补歌词
                if (lyrics.isEmpty()) {
                    android.util.Log.d("PlayerController", "当前源无歌词，尝试跨源搜索补歌词: ${song.title}")
                    lyrics = tryFetchLyricsFromOtherSources(song)
                }

                // 4. 检查歌曲是否已切换
                val currentSong = _state.value.currentSong
                // Guards against a slow fetch writing an older song's lyrics over the newer
                // song's.
                if (currentSong?.id != songId) {
                    android.util.Log.d("PlayerController", "歌曲已切换，跳过旧歌词: ${song.title}")
                    return@launch
                }

                android.util.Log.d("PlayerController", "加载歌词: ${song.title} 共 ${lyrics.size} 行")
                // currentLyricIndex stays -1 until updateProgress next runs.
                _state.update { it.copy(lyrics = lyrics, isLoadingLyrics = false) }
            } catch (e: Exception) {
                android.util.Log.w("PlayerController", "加载歌词失败: ${e.message}")
                // 同样检查是否切歌
                val currentSong = _state.value.currentSong
                // The same check applies on failure, so an error for a song that is no longer
                // current leaves state alone.
                if (currentSong?.id != songId) return@launch
                _state.update { it.copy(lyrics = emptyList(), isLoadingLyrics = false) }
            }
        }
    }

    /**
     * 当当前源找不到歌词时，尝试从其他音源搜索同名歌曲并获取歌词
     */
    private suspend fun tryFetchLyricsFromOtherSources(song: Song): List<LyricLine> {
        // If the source list cannot be read, it is treated as "no lyrics anywhere".
        val allSources = try {
            pluginManager.getAllSources()
        } catch (_: Exception) { return emptyList() }

        // 构建搜索关键词：歌名 + 第一个艺术家
        val keyword = "${song.title} ${song.artist.split(",", "、").first()}".trim()

        // Sources are tried one at a time, and the first non-empty lyric list wins.
        for (otherSource in allSources) {
            if (otherSource.pluginId == song.sourceId) continue // 跳过当前源

            try {
                val result = otherSource.search(keyword, page = 1, type = SearchType.SONG)
                if (result.songs.isEmpty()) continue

                // 尝试匹配最相似的歌曲
                val firstArtist = song.artist.split(",", "、").first().trim()
                // Unlike the playback search, this falls back to the first search result even when
                // neither title nor artist matches.
                val matched = result.songs.firstOrNull { candidate ->
                    candidate.title.equals(song.title, ignoreCase = true) ||
                        (candidate.title.contains(song.title, ignoreCase = true) &&
                            candidate.artist.contains(firstArtist, ignoreCase = true))
                } ?: result.songs.firstOrNull() // 兜底：取第一个结果

                if (matched != null) {
                    android.util.Log.d("PlayerController", "跨源补歌词: 尝试从 ${otherSource.pluginName} 获取")
                    val lyrics = otherSource.getLyric(matched)
                    if (lyrics.isNotEmpty()) {
                        android.util.Log.d("PlayerController", "跨源成功: ${otherSource.pluginName} 找到 ${lyrics.size} 行歌词")
                        return lyrics
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("PlayerController", "跨源 ${otherSource.pluginName} 获取歌词失败: ${e.message}")
            }
        }

        android.util.Log.d("PlayerController", "所有源都未能获取歌词")
        return emptyList()
    }

    /**
     * 根据播放位置更新当前歌词索引
     */
    private fun updateCurrentLyricIndex(positionMs: Long) {
        // Assumes lyrics are sorted by timeMs. It keeps the last line whose time is at or before
        // the position. For times 0, 5000 and 9000 at 6000 ms the index is 1. Before the first
        // line it is -1.
        val lyrics = _state.value.lyrics
        if (lyrics.isEmpty()) return

        var index = -1
        for (i in lyrics.indices) {
            if (lyrics[i].timeMs <= positionMs) {
                index = i
            } else {
                break
            }
        }

        // Writes only when the index changes, so a progress tick does not push a new state while
        // the line is unchanged.
        if (index != _state.value.currentLyricIndex) {
            _state.update { it.copy(currentLyricIndex = index) }
        }
    }

    /**
     * 刷新当前歌词
     */
    fun refreshLyrics() {
        // Does nothing when no song is current.
        val song = _state.value.currentSong ?: return
        loadLyrics(song)
    }

    // ==================== 真实音质提取 ====================

    /**
     * 音频格式详细信息
     */
    private data class AudioFormatInfo(
        val bitrateKbps: Int,
        val sampleRate: Int,
        val channelCount: Int,
        val mimeType: String,
        val bitDepth: Int,
        val containerMime: String
    )

    /** 从 ExoPlayer Tracks 提取完整的音频格式信息 */
    private fun extractAudioFormatInfo(): AudioFormatInfo? {
        /**
         * Returns the format of the first selected track whose MIME type looks like audio. Returns
         * null if there is no controller, no such track, or any exception.
         */
        return try {
            val ctrl = controller ?: return null
            val tracks = ctrl.currentTracks
            for (group in tracks.groups) {
                for (i in 0 until group.length) {
                    if (group.isTrackSelected(i)) {
                        val format = group.getTrackFormat(i)
                        val mime = format.sampleMimeType ?: ""
                        if (mime.startsWith("audio/") || mime.contains("flac") || mime.contains("mp")) {
                            // Bitrate goes from bps to kbps by integer division. Non-positive
                            // values, such as media3's unset marker, become 0, and so do sample
                            // rate and channels.
                            val br = if (format.bitrate > 0) format.bitrate / 1000 else 0
                            val sr = if (format.sampleRate > 0) format.sampleRate else 0
                            val ch = if (format.channelCount > 0) format.channelCount else 0
                            val cm = format.containerMimeType ?: ""
                            val bd = when (format.pcmEncoding) {
                                C.ENCODING_PCM_16BIT -> 16
                                C.ENCODING_PCM_24BIT -> 24
                                C.ENCODING_PCM_32BIT -> 32
                                C.ENCODING_PCM_FLOAT -> 32
                                else -> if (mime.contains("flac") && sr > 0 && ch > 0 && br > 0) {
                                    // Estimates FLAC bit depth from bitrate per sample per
                                    // channel. For 1411 kbps, 44100 Hz and 2 ch: 1411000 / 44100 /
                                    // 2 ≈ 15.99, which truncates to 15 and maps to 16-bit.
                                    val est = (br * 1000.0 / sr / ch).toInt()
                                    when { est >= 28 -> 32; est >= 20 -> 24; est >= 12 -> 16; else -> 0 }
                                } else 0
                            }
                            return AudioFormatInfo(br, sr, ch, mime, bd, cm)
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            android.util.Log.w("PlayerController", "extractAudioFormatInfo failed: ${e.message}")
            null
        }
    }

    /**
     * Plain substring checks on the lowercased type, so for example "audio/mpeg" and
     * "audio/mp4a-latm" both count as lossy.
     */
    private fun isLossyMime(mime: String): Boolean {
        val m = mime.lowercase()
        return m.contains("mpeg") || m.contains("mp4a") || m.contains("aac") ||
            m.contains("vorbis") || m.contains("opus") || m.contains("mp3") || m.contains("wma")
    }

    /**
     * Same substring approach. Any type containing "pcm" counts as lossless, including raw decoder
     * output.
     */
    private fun isLosslessMime(mime: String): Boolean {
        val m = mime.lowercase()
        return m.contains("flac") || m.contains("wav") || m.contains("pcm") ||
            m.contains("alac") || m.contains("ape") || m.contains("aiff")
    }

    /**
     * 根据采样率、位深、编码格式检测真实音质等级
     * 
     * 核心原则：连续双维度判断
     * 1. 压缩格式（MP3/AAC/OGG）的音质等级只能由码率决定，采样率是固定的
     * 2. 无损格式（FLAC/WAV/ALAC）的音质等级由 采样率 + 位深 双重判断
     */
    private fun detectRealQuality(info: AudioFormatInfo): MusicQuality {
        // Both the sample and container MIME types are checked. A lossless match wins over a lossy
        // one.
        val isLossy = isLossyMime(info.mimeType) || isLossyMime(info.containerMime)
        val isLossless = isLosslessMime(info.mimeType) || isLosslessMime(info.containerMime)

        // --- 压缩格式：按码率段评估 ---
        if (isLossy && !isLossless) {
            // 320 kbps gives HIGH and 128 kbps gives STANDARD. Sample rate is ignored for lossy
            // formats.
            return when {
                info.bitrateKbps >= 192 -> MusicQuality.HIGH     // ≥192kbps → HIGH
                else -> MusicQuality.STANDARD                     // < 192kbps → STANDARD
            }
        }

        // --- 无损格式：双维度判断 ---
        if (isLossless) {
            // 192000 Hz gives MASTER, 96000 Hz gives HI_RES, 44100 Hz at 24-bit gives HI_RES, and
            // 44100 Hz at 16-bit gives LOSSLESS.
            return when {
                // Master: ≥176.4kHz
                info.sampleRate >= 176400 -> MusicQuality.MASTER
                // Hi-Res: >48kHz（如 96/192kHz）
                info.sampleRate > 48000 -> MusicQuality.HI_RES
                // 24bit + 44.1/48kHz → Hi-Res
                info.bitDepth >= 24 -> MusicQuality.HI_RES
                // CD级：16bit/44.1kHz
                else -> MusicQuality.LOSSLESS
            }
        }

        // --- 格式未知，降级到采样率+码率综合判断 ---
        return when {
            // Unknown format: 1411 kbps gives LOSSLESS, 320 gives HIGH and 128 gives STANDARD.
            // With no bitrate at all, HIGH is assumed.
            info.sampleRate > 48000 -> {
                when {
                    info.bitDepth >= 24 -> MusicQuality.HI_RES
                    else -> MusicQuality.LOSSLESS
                }
            }
            // CD级无损判定：WAV/FLAC 1411kbps，下限宽容到 900
            info.bitrateKbps >= 900 -> MusicQuality.LOSSLESS
            // MP3/AAC 标准区间
            info.bitrateKbps >= 280 -> MusicQuality.HIGH
            // 兜底：有数据但很低 → 标准
            info.bitrateKbps >= 1 -> MusicQuality.STANDARD
            // 完全无数据 → 默认 HIGH
            else -> MusicQuality.HIGH
        }
    }

    /** 音质等级（数值越高越好） */
    private fun qualityLevel(q: MusicQuality): Int = when (q) {
        // Gives qualities a numeric order so verifyQuality can compare and subtract them.
        MusicQuality.STANDARD -> 1
        MusicQuality.HIGH -> 2
        MusicQuality.LOSSLESS -> 3
        MusicQuality.HI_RES -> 4
        MusicQuality.MASTER -> 5
    }

    /**
     * 音质校验：对比用户选择 vs 实际码率
     * - 声称无损但码率远低于 CD 级 → 降级
     * - 标准/高品质但码率异常高 → 升级
     */
    private fun verifyQuality() {
        // Runs on READY and on track changes. It records the decoded quality as actualQuality,
        // leaving the requested quality in place, and warns only on large drops.
        try {
            val info = extractAudioFormatInfo() ?: return
            // When nothing about the format is known, it returns without touching state, so an
            // empty reading cannot trigger a downgrade.
            if (info.bitrateKbps <= 0 && info.mimeType.isBlank() && info.sampleRate <= 0) return

            val detected = detectRealQuality(info)
            val claimed = _state.value.quality
            val claimedLevel = qualityLevel(claimed)
            val losslessLevel = qualityLevel(MusicQuality.LOSSLESS)
            val detectedLevel = qualityLevel(detected)
            val detail = "${info.bitrateKbps}kbps/${info.mimeType}/${info.sampleRate}Hz/${info.bitDepth}bit/${info.channelCount}ch"

            android.util.Log.d("PlayerController", "音质检测: claimed=${claimed.label} detected=${detected.label} ($detail)")

            // 声称高于无损且实际达到无损级别 → 信任插件声称的音质
            if (claimedLevel > losslessLevel && detectedLevel >= losslessLevel) {
                android.util.Log.d("PlayerController", "音质校验: 声称${claimed.label} 实际无损级别 → 信任插件")
                _state.update { it.copy(actualQuality = claimed, audioDetail = detail) }
                return
            }

            // 正常降级/升级
            val actual = when {
                // The message is shown only for a gap of two or more levels. LOSSLESS (3) decoded
                // as STANDARD (1) shows it, while LOSSLESS decoded as HIGH (2) only logs.
                claimedLevel > detectedLevel -> {
                    android.util.Log.w("PlayerController", "音质校验: 声称${claimed.label} 实际${detected.label} → 纠正")
                    if (claimedLevel - detectedLevel >= 2) {
                        CoroutineScope(Dispatchers.Main).launch {
                            _error.emit("${claimed.label} 不可用，实际播放 ${detected.label}")
                        }
                    }
                    detected
                }
                detectedLevel > claimedLevel -> {
                    android.util.Log.d("PlayerController", "音质上调: ${claimed.label} → ${detected.label}")
                    detected
                }
                else -> detected
            }

            // Every branch above ends with the detected quality. The branches differ only in what
            // they log or show.
            _state.update { it.copy(actualQuality = actual, audioDetail = detail) }
        } catch (e: Exception) {
            android.util.Log.w("PlayerController", "音质校验失败: ${e.message}")
        }
    }

    /**
     * No player event reports position, so the caller must call this repeatedly, for example on a
     * UI timer, for progress and the lyric line to move.
     */
    fun updateProgress() {
        val pos = controller?.currentPosition ?: 0L
        _state.update { it.copy(position = pos) }
        // 更新当前歌词索引
        updateCurrentLyricIndex(pos)
    }

    // Qualities to try, in order, after the requested one fails.
    private fun qualityFallbackChain(requested: MusicQuality): List<MusicQuality> {
        // Ordered from best to worst. For a requested quality, the chain is everything after it. A
        // quality not in the list gives an empty chain.
        val chain = listOf(MusicQuality.MASTER, MusicQuality.HI_RES, MusicQuality.LOSSLESS, MusicQuality.HIGH, MusicQuality.STANDARD)
        val index = chain.indexOf(requested)
        return if (index >= 0) chain.subList(index + 1, chain.size) else emptyList()
    }

    /**
     * Checks run in order and the first match wins, so "Live Remix" is "live". "dj " needs a
     * trailing space, so a title ending in "dj" does not match it.
     */
    private fun songVersionType(title: String): String {
        val lower = title.lowercase()
        return when {
            lower.contains("live") || lower.contains("现场") -> "live"
            lower.contains("remix") || lower.contains("dj版") || lower.contains("dj ") -> "remix"
            lower.contains("cover") || lower.contains("翻唱") -> "cover"
            lower.contains("伴奏") || lower.contains("instrumental") -> "backing"
            lower.contains("demo") -> "demo"
            else -> "original"
        }
    }

    companion object {
        /**
         * MAX_URL_RETRIES caps refetches per track in onPlayerError.
         */
        private const val MAX_URL_RETRIES = 2
        private const val TAG = "PlayerController"
    }

    // ========== 本地文件播放 ==========

    private suspend fun playLocalFile(song: Song, filePath: String) {
        // Same 3-second wait for the controller as in play(), before the file is even checked.
        val ctrl = controller ?: run {
            var attempts = 0
            while (controller == null && attempts < 30) {
                delay(100)
                attempts++
            }
            controller
        }
        if (ctrl == null) throw IllegalStateException("播放服务未连接")

        val file = File(filePath)
        // A missing file is an exception to the caller here. During playback the same situation is
        // handled by skipping in onPlayerError.
        if (!file.exists()) {
            throw IllegalStateException("本地文件不存在: $filePath")
        }

        val uri = Uri.fromFile(file)
        // The item carries only the song id and a file URI, with none of the metadata
        // songToMediaItem adds.
        val mediaItem = MediaItem.Builder()
            .setMediaId(song.id)
            .setUri(uri)
            .build()

        // The queue is reset before the item is set, for the same index alignment that play()
        // relies on.
        setQueue(listOf(song))
        withContext(Dispatchers.Main) {
            ctrl.setMediaItem(mediaItem)
            ctrl.prepare()
            ctrl.play()
        }

        // Local files are always labelled HIGH. verifyQuality then replaces actualQuality with
        // what the decoder reports.
        _state.update { it.copy(currentSong = song, quality = MusicQuality.HIGH) }
        loadLyrics(song)
        android.util.Log.d("PlayerController", "local play started: $filePath")
        recordPlayHistory(song)
    }
}
