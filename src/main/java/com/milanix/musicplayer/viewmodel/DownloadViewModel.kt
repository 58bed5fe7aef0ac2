/*
 * Exposes download tasks from a DAO-backed flow to the UI, split into an ongoing list and a
 * completed list, and turns user actions into database status changes plus WorkManager
 * cancellations or enqueues. Every action runs in a coroutine on viewModelScope, writes through
 * downloadTaskDao, and ends by emitting a user-facing message on event. Resume, start and retry
 * paths need a non-blank sourceId and platformId to build a DownloadWorker request; tasks without
 * them are marked FAILED. The bulk actions act on the cached value of ongoingTasks, not on a fresh
 * query.
 */
package com.milanix.musicplayer.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.milanix.musicplayer.data.local.dao.DownloadTaskDao
import com.milanix.musicplayer.data.local.entity.DownloadTaskEntity
import com.milanix.musicplayer.download.worker.DownloadWorker
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Gets the DAO and the application Context by injection; the Context is used only to look up the
 * WorkManager instance.
 */
@HiltViewModel
class DownloadViewModel @Inject constructor(
    private val downloadTaskDao: DownloadTaskDao,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * The ongoing list keeps four statuses, FAILED among them, so failed tasks stay on this list
     * for retry. The flow stays collected for 5 seconds after the last subscriber leaves and
     * starts as an empty list.
     */
    val ongoingTasks: StateFlow<List<DownloadTaskEntity>> = downloadTaskDao.getAll()
        .map { tasks -> tasks.filter { it.status in listOf("PENDING", "DOWNLOADING", "PAUSED", "FAILED") } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Collects getAll separately from ongoingTasks and keeps only COMPLETED rows; any other status
     * appears in neither list.
     */
    val completedTasks: StateFlow<List<DownloadTaskEntity>> = downloadTaskDao.getAll()
        .map { tasks -> tasks.filter { it.status == "COMPLETED" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * There is no replay or buffer, so emit waits for current collectors, and a message emitted
     * while nothing collects is lost.
     */
    private val _event = MutableSharedFlow<String>()
    val event: SharedFlow<String> = _event.asSharedFlow()

    fun pauseTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            // Cancels every WorkManager job carrying this task's id tag before the row is marked
            // PAUSED; progress columns are left as they are.
            WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
            downloadTaskDao.updateStatus(task.id, "PAUSED")
            _event.emit("已暂停: ${task.songTitle}")
        }
    }

    /**
     * Re-enqueues under the same task id without cancelling existing work or resetting progress,
     * unlike the FAILED branch of resumeAll.
     */
    fun resumeTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            // 检查音源信息是否完整（sourceId/platformId）
            if (task.sourceId.isNotBlank() && task.platformId.isNotBlank()) {
                downloadTaskDao.updateStatus(task.id, "PENDING")
                val workRequest = DownloadWorker.buildWorkRequest(
                    taskId = task.id,
                    songId = task.songId,
                    songTitle = task.songTitle,
                    songArtist = task.songArtist,
                    sourceId = task.sourceId,
                    platformId = task.platformId,
                    quality = task.quality,
                    targetPath = task.targetPath,
                    songCoverUrl = task.songCoverUrl
                )
                WorkManager.getInstance(context).enqueue(workRequest)
                _event.emit("已继续: ${task.songTitle}")
            } else {
                // A task lacking source data cannot be rebuilt into a work request, so it is
                // marked FAILED rather than left paused.
                downloadTaskDao.updateStatus(task.id, "FAILED")
                _event.emit("该任务缺少音源信息，请删除后从搜索页重新下载")
            }
        }
    }

    /**
     * 立即开始下载 —— 以新 ID 创建新的 PENDING 任务并立即执行
     */
    fun startNow(task: DownloadTaskEntity) {
        // The task is recreated under a fresh id with its progress zeroed, so the new run starts
        // from the beginning.
        viewModelScope.launch {
            if (task.sourceId.isNotBlank() && task.platformId.isNotBlank()) {
                // 1. 取消可能存在的旧 Worker
                WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
                // 2. 生成全新 ID
                val newTaskId = "${task.id}_retry_${System.currentTimeMillis()}"
                // Id example: task "a" at time 1000 becomes "a_retry_1000", and a second startNow
                // on that row gives "a_retry_1000_retry_2000".
                val newEntity = task.copy(
                    id = newTaskId,
                    status = "PENDING",
                    progress = 0f,
                    downloadedBytes = 0L,
                    totalBytes = 0L
                )
                // The insert comes before the delete, so an observer of getAll may briefly see
                // both rows but never neither.
                downloadTaskDao.insert(newEntity)
                downloadTaskDao.deleteById(task.id)
                // 3. 入队新 Worker
                val workRequest = DownloadWorker.buildWorkRequest(
                    taskId = newTaskId,
                    songId = task.songId,
                    songTitle = task.songTitle,
                    songArtist = task.songArtist,
                    sourceId = task.sourceId,
                    platformId = task.platformId,
                    quality = task.quality,
                    targetPath = task.targetPath,
                    songCoverUrl = task.songCoverUrl
                )
                WorkManager.getInstance(context).enqueue(workRequest)
                _event.emit("已立即开始: ${task.songTitle}")
            } else {
                downloadTaskDao.updateStatus(task.id, "FAILED")
                _event.emit("该任务缺少音源信息，请删除后从搜索页重新下载")
            }
        }
    }

    /**
     * Unlike deleteCompleted, this first cancels any work tagged with the task id, so no worker
     * keeps running for a deleted row.
     */
    fun cancelTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
            downloadTaskDao.deleteById(task.id)
            _event.emit("已删除: ${task.songTitle}")
        }
    }

    /**
     * Completed tasks have no work left to cancel, so this only deletes the row.
     */
    fun deleteCompleted(task: DownloadTaskEntity) {
        viewModelScope.launch {
            downloadTaskDao.deleteById(task.id)
            _event.emit("已移除: ${task.songTitle}")
        }
    }

    fun clearCompleted() {
        viewModelScope.launch {
            // Deletes the rows in the current snapshot one at a time; the count in the message is
            // the snapshot size.
            val tasks = completedTasks.value
            tasks.forEach { downloadTaskDao.deleteById(it.id) }
            _event.emit("已清空 ${tasks.size} 条记录")
        }
    }

    // ==================== 批量操作 ====================

    /**
     * 一键暂停所有"等待中"和"下载中"的任务
     */
    fun pauseAll() {
        viewModelScope.launch {
            // Only PENDING and DOWNLOADING rows are paused; PAUSED and FAILED rows in the snapshot
            // are left alone.
            val pending = ongoingTasks.value.filter {
                it.status in listOf("PENDING", "DOWNLOADING")
            }
            if (pending.isEmpty()) {
                _event.emit("没有正在下载的任务")
                return@launch
            }
            pending.forEach { task ->
                WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
                downloadTaskDao.updateStatus(task.id, "PAUSED")
            }
            _event.emit("已暂停 ${pending.size} 个任务")
        }
    }

    /**
     * 一键继续所有"暂停"和"失败"的任务
     */
    fun resumeAll() {
        viewModelScope.launch {
            // PAUSED tasks keep their progress, while FAILED ones have their work cancelled and
            // progress zeroed before being set back to PENDING.
            val resumable = ongoingTasks.value.filter {
                it.status in listOf("PAUSED", "FAILED")
            }
            if (resumable.isEmpty()) {
                _event.emit("没有可继续/重试的任务")
                return@launch
            }
            var success = 0
            resumable.forEach { task ->
                if (task.sourceId.isNotBlank() && task.platformId.isNotBlank()) {
                    if (task.status == "FAILED") {
                        WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
                        downloadTaskDao.updateProgress(task.id, 0f, 0L, 0L)
                    }
                    downloadTaskDao.updateStatus(task.id, "PENDING")
                    val workRequest = DownloadWorker.buildWorkRequest(
                        taskId = task.id,
                        songId = task.songId,
                        songTitle = task.songTitle,
                        songArtist = task.songArtist,
                        sourceId = task.sourceId,
                        platformId = task.platformId,
                        quality = task.quality,
                        targetPath = task.targetPath,
                        songCoverUrl = task.songCoverUrl
                    )
                    WorkManager.getInstance(context).enqueue(workRequest)
                    success++
                } else {
                    downloadTaskDao.updateStatus(task.id, "FAILED")
                }
            }
            // Example: with 5 resumable tasks of which 3 have source data, the message reports 3
            // resumed and 2 marked failed.
            val msg = if (success < resumable.size) {
                "已继续 $success 个任务，${resumable.size - success} 个因缺少音源已标为失败"
            } else {
                "已继续/重试 ${resumable.size} 个任务"
            }
            _event.emit(msg)
        }
    }

    /**
     * 一键重试所有失败的任务
     */
    fun retryAllFailed() {
        viewModelScope.launch {
            // Failed tasks without source data are skipped and stay FAILED; they are not counted
            // in success.
            val failed = ongoingTasks.value.filter {
                it.status == "FAILED"
            }
            if (failed.isEmpty()) {
                _event.emit("没有失败的任务")
                return@launch
            }
            var success = 0
            failed.forEach { task ->
                if (task.sourceId.isNotBlank() && task.platformId.isNotBlank()) {
                    WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
                    downloadTaskDao.updateProgress(task.id, 0f, 0L, 0L)
                    downloadTaskDao.updateStatus(task.id, "PENDING")
                    val workRequest = DownloadWorker.buildWorkRequest(
                        taskId = task.id,
                        songId = task.songId,
                        songTitle = task.songTitle,
                        songArtist = task.songArtist,
                        sourceId = task.sourceId,
                        platformId = task.platformId,
                        quality = task.quality,
                        targetPath = task.targetPath,
                        songCoverUrl = task.songCoverUrl
                    )
                    WorkManager.getInstance(context).enqueue(workRequest)
                    success++
                }
            }
            // Example: with 4 failed tasks, none with source data, success stays 0 and the message
            // says none could be retried. If 2 have source data, it reports 2.
            _event.emit(if (success == 0) "失败任务缺少音源信息，无法重试" else "已重试 $success 个失败任务")
        }
    }
}
