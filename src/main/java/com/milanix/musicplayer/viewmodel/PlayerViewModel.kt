/*
 * Forwards playback commands from the UI to the shared PlayerController and exposes that
 * controller's state, while running a progress-polling loop and submitting song downloads.
 * Controller errors and this class's own messages reach the UI through a single merged event
 * stream. The polling loop starts in init and is stopped in onCleared. Each download inserts a
 * PENDING row through the DAO, then enqueues a WorkManager request that carries the same task ID.
 */
package com.milanix.musicplayer.viewmodel

import android.content.Context
import android.os.Environment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.milanix.musicplayer.data.local.dao.DownloadTaskDao
import com.milanix.musicplayer.data.local.entity.DownloadTaskEntity
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.download.worker.DownloadWorker
import com.milanix.musicplayer.player.PlaybackState
import com.milanix.musicplayer.player.PlayerController
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn

/**
 * 播放器 ViewModel — 代理模式
 *
 * 播放/暂停/跳转/切歌等操作全部委托给 PlayerController。
 * ViewModel 仅维护后台进度轮询（协助 UI 进度条更新）以及下载任务的提交。
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val playerController: PlayerController,
    private val downloadTaskDao: DownloadTaskDao,
    @ApplicationContext private val context: Context
) : ViewModel() {

    // 进度轮询 Job，用于取消和重启
    private var progressJob: Job? = null

    /**
     * The controller's own StateFlow is exposed here, so the UI observes controller state
     * directly.
     */
    val playbackState: StateFlow<PlaybackState> = playerController.state

    // 播放错误流 + 业务事件流，合并后 shareIn 转为热 SharedFlow
    private val _event = MutableSharedFlow<String>()
    /**
     * Shared eagerly with replay 0, so events emitted while no collector is subscribed are dropped
     * rather than buffered.
     */
    val playerEvent: SharedFlow<String> = merge(
        playerController.error,
        _event.asSharedFlow()
    ).shareIn(viewModelScope, started = SharingStarted.Eagerly, replay = 0)

    /**
     * 初始化 — 控制器和错误监听均由PlayerController管理，
     * 这里只启动进度轮询协程
     */
    init {
        startProgressUpdate()
    }

    /**
     * 进度轮询：每 100ms 通知控制器同步进度
     */
    private fun startProgressUpdate() {
        // Any running loop is cancelled before a new one starts, so only one polling loop exists
        // at a time.
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            while (isActive) {
                playerController.updateProgress()
                // The loop runs about ten times a second for as long as the ViewModel lives,
                // whether or not anything is playing.
                delay(100)
            }
        }
    }

    // ========== 播放控制操作 ==========

    /** 切换播放/暂停 */
    fun togglePlayPause() {
        // The choice between pausing and resuming uses the state snapshot taken at the moment of
        // the call.
        if (playbackState.value.isPlaying) playerController.pause()
        else playerController.resume()
    }

    /** 跳转到指定位置 */
    fun seekTo(positionMs: Long) = playerController.seekTo(positionMs)

    /** 下一首 */
    fun skipToNext() = playerController.skipToNext()

    /** 上一首 */
    fun skipToPrevious() = playerController.skipToPrevious()

    /** 切换循环模式 */
    fun toggleRepeatMode() = playerController.toggleRepeatMode()

    /** 随机播放开关 */
    fun toggleShuffle() = playerController.toggleShuffle()

    /** 切换音质 */
    fun setQuality(quality: MusicQuality) = playerController.setQuality(quality)

    /** 手动刷新当前歌曲的歌词 */
    fun refreshLyrics() = playerController.refreshLyrics()

    /**
     * 下载当前播放歌曲
     *
     * 通过 WorkManager 在后台执行下载，下载任务持久化到 Room 数据库。
     */
    fun downloadCurrentSong(quality: MusicQuality = MusicQuality.HIGH) {
        // With no current song the call returns quietly and emits no event.
        val song = playbackState.value.currentSong ?: return
        viewModelScope.launch {
            enqueueDownload(song, quality)
        }
    }

    /**
     * 批量下载
     *
     * 将传入的多首歌曲通过 WorkManager 加入下载队列，
     * 完成后通过事件流提示成功加入的数量。
     */
    fun downloadQueue(songs: List<Song>, quality: MusicQuality = MusicQuality.HIGH) {
        if (songs.isEmpty()) return
        viewModelScope.launch {
            var ok = 0
            songs.forEach { song ->
                try {
                    // A song whose enqueue throws is skipped without stopping the batch; only
                    // successful songs are counted.
                    enqueueDownload(song, quality)
                    ok++
                } catch (_: Exception) {}
            }
            // For example, 5 songs with one failure give "已加入下载 4/5 首", and 5 successes give
            // "已加入下载 5 首".
            val msg = if (ok == songs.size) "已加入下载 $ok"
                      else "已加入下载 $ok/${songs.size}"
            _event.emit("$msg 首")
        }
    }

    /** 写入下载任务记录，并提交对应的 WorkManager 下载请求 */
    private suspend fun enqueueDownload(song: Song, quality: MusicQuality) {
        // The same random ID goes into both the database row and the work request, which links
        // them.
        val taskId = UUID.randomUUID().toString()
        val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        val downloadDir = File(musicDir, "MickPlayer").apply { mkdirs() }
        // Qualities ordered at or above LOSSLESS are saved as flac; all lower qualities are saved
        // as mp3.
        val ext = if (quality >= MusicQuality.LOSSLESS) "flac" else "mp3"
        // Each of \ / : * ? " < > | becomes an underscore, so "A/B - C?" becomes "A_B - C_". The
        // same artist, title and extension always give the same path.
        val safeName = "${song.artist} - ${song.title}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val outputPath = File(downloadDir, "$safeName.$ext").absolutePath

        // The record is inserted before the work is enqueued, so if the insert throws, no work
        // request is submitted.
        downloadTaskDao.insert(
            DownloadTaskEntity(
                taskId,
                song.id,
                song.title,
                song.artist,
                song.coverUrl ?: "",
                song.sourceId,
                song.platformId,
                quality.name,
                outputPath,
                "PENDING"
            )
        )

        val workRequest = DownloadWorker.buildWorkRequest(
            taskId, song.id, song.title, song.artist, song.sourceId,
            song.platformId, quality.name, outputPath, song.coverUrl ?: ""
        )
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    /** ViewModel 销毁时停止进度轮询 */
    override fun onCleared() {
        super.onCleared()
        // Stops the polling loop so no further progress updates reach the controller.
        progressJob?.cancel()
    }
}
