/*
 * Runs one song download as a WorkManager coroutine job. It reads the task fields from input data,
 * resolves a plugin source, and asks it for a play URL, trying the requested quality and then
 * lower ones. The response is streamed either into a Storage Access Framework tree URI or to a
 * plain file path. Progress is written after each buffer both to the task row through the DAO and
 * to WorkManager progress data, while status strings move from DOWNLOADING to COMPLETED, FAILED,
 * PAUSED or PENDING. buildWorkRequest writes the same input keys that doWork reads, so the two
 * must stay in sync.
 */
package com.milanix.musicplayer.download.worker

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.milanix.musicplayer.data.local.dao.DownloadTaskDao
import com.milanix.musicplayer.data.plugin.manager.PluginManager
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.PlayUrl
import com.milanix.musicplayer.domain.model.Song
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private const val TAG = "DownloadWorker"

class DownloadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * The worker is built by WorkManager with only a context and parameters. Its dependencies are
     * therefore pulled from the singleton component through this entry point at run time.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DownloadWorkerEntryPoint {
        fun pluginManager(): PluginManager
        fun downloadTaskDao(): DownloadTaskDao
        fun okHttpClient(): OkHttpClient
        fun downloadSettingsManager(): DownloadSettingsManager
    }

    /**
     * Everything runs on the IO dispatcher because OkHttp's execute() and the stream reads and
     * writes block. The Result of whichever download branch runs becomes the worker's result.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val entryPoint = EntryPointAccessors.fromApplication(
            applicationContext,
            DownloadWorkerEntryPoint::class.java
        )

        val pluginManager = entryPoint.pluginManager()
        val dao = entryPoint.downloadTaskDao()
        val client = entryPoint.okHttpClient()
        val settingsManager = entryPoint.downloadSettingsManager()
        // The cover setting is read once, so changing it during a running download does not affect
        // that download.
        val downloadCover = settingsManager.downloadCover.first()

        // A missing task_id or song_id ends the run before any status update is made.
        val taskId = inputData.getString("task_id") ?: run {
            Log.e("DownloadWorker", "Missing task_id in inputData")
            return@withContext Result.failure()
        }
        val songId = inputData.getString("song_id") ?: run {
            Log.e("DownloadWorker", "Missing song_id in inputData")
            return@withContext Result.failure()
        }
        val songTitle = inputData.getString("song_title") ?: ""
        val songArtist = inputData.getString("song_artist") ?: ""
        val songCoverUrl = inputData.getString("song_cover_url") ?: ""
        // Only a missing source_id marks the row FAILED; the other required keys just return
        // failure.
        val sourceId = inputData.getString("source_id") ?: run {
            Log.e("DownloadWorker", "Missing source_id in inputData for task $taskId")
            dao.updateStatus(taskId, "FAILED")
            return@withContext Result.failure()
        }
        val platformId = inputData.getString("platform_id") ?: ""
        // The quality arrives as a string; it defaults to "HIGH" and is parsed by
        // MusicQuality.fromString below.
        val quality = inputData.getString("quality") ?: "HIGH"
        val targetPath = inputData.getString("target_path") ?: run {
            Log.e("DownloadWorker", "Missing target_path in inputData")
            return@withContext Result.failure()
        }

        try {
            Log.d("DownloadWorker", "Starting download: $songTitle, sourceId=$sourceId, platformId=$platformId")

            // DOWNLOADING is set before the plugin lookup, so a missing source moves the row from
            // DOWNLOADING to FAILED.
            dao.updateStatus(taskId, "DOWNLOADING")

            val source = pluginManager.getSource(sourceId) ?: run {
                Log.e("DownloadWorker", "Plugin not found for sourceId: $sourceId")
                dao.updateStatus(taskId, "FAILED")
                return@withContext Result.failure()
            }

            val song = Song(
                id = songId,
                title = songTitle,
                artist = songArtist,
                sourceId = sourceId,
                platformId = platformId
            )

            val requestedQuality = MusicQuality.fromString(quality)
            // The requested quality is tried first, then every lower one. For example, LOSSLESS
            // gives [LOSSLESS, HIGH, STANDARD]. A quality outside the fallback order gives a chain
            // of just itself.
            val qualityChain = listOf(requestedQuality) + qualityFallbackChain(requestedQuality)

            // An exception or a blank URL moves on to the next quality. url keeps the last value
            // returned, which can be blank, so it is checked again after the loop.
            var url: PlayUrl? = null
            for (q in qualityChain) {
                try {
                    url = source.getPlayUrl(song, q)
                    if (url != null && url.url.isNotBlank()) {
                        Log.d("DownloadWorker", "Got URL for quality $q: ${url.url.take(50)}...")
                        break
                    }
                } catch (e: Exception) {
                    Log.w("DownloadWorker", "getPlayUrl failed for quality $q: ${e.message}")
                }
            }

            if (url == null || url.url.isBlank()) {
                Log.e("DownloadWorker", "Failed to get play URL for: $songTitle")
                dao.updateStatus(taskId, "FAILED")
                return@withContext Result.failure()
            }

            // Unknown or empty formats map to "mp3".
            val ext = formatToExtension(url.format)

            if (targetPath.startsWith("content://")) {
                downloadWithSafUri(
                    client = client,
                    url = url,
                    ext = ext,
                    songTitle = songTitle,
                    taskId = taskId,
                    dao = dao,
                    songCoverUrl = songCoverUrl,
                    downloadCover = downloadCover
                )
            } else {
                downloadWithFilePath(
                    client = client,
                    url = url,
                    ext = ext,
                    targetPath = targetPath,
                    songTitle = songTitle,
                    taskId = taskId,
                    dao = dao,
                    songCoverUrl = songCoverUrl,
                    downloadCover = downloadCover
                )
            }
        } catch (e: Exception) {
            Log.e("DownloadWorker", "Download failed: ${e.message}", e)
            dao.updateStatus(taskId, "FAILED")
            Result.failure()
        }
    }

    /**
     * Writes the audio as a new document in the user-chosen tree. The tree URI is read again from
     * input data rather than passed in. Every failure marks FAILED, a stop marks PAUSED and asks
     * for a retry, and success returns the new document URI as file_path.
     */
    private suspend fun downloadWithSafUri(
        client: OkHttpClient,
        url: PlayUrl,
        ext: String,
        songTitle: String,
        taskId: String,
        dao: DownloadTaskDao,
        songCoverUrl: String,
        downloadCover: Boolean
    ): Result {
        val targetUri = Uri.parse(inputData.getString("target_path"))
        // Each of \ / : * ? " < > | becomes an underscore. For example, "AC/DC: Live?" becomes
        // "AC_DC_ Live_".
        val safeSongTitle = songTitle.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val fileName = "$safeSongTitle.$ext"

        try {
            val documentFile = DocumentFile.fromTreeUri(applicationContext, targetUri)
                ?: throw Exception("无法访问选择的文件夹")

            val newFile = documentFile.createFile("audio/*", fileName)
                ?: throw Exception("无法创建文件")

            val fileUri = newFile.uri
            Log.d("DownloadWorker", "Downloading to SAF URI: $fileUri")

            // The audio request carries a fixed User-Agent and Referer. The cover requests send
            // only the User-Agent.
            val httpRequest = Request.Builder()
                .url(url.url)
                .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
                .header("Referer", "https://music.163.com/")
                .build()

            val response = client.newCall(httpRequest).execute()
            if (!response.isSuccessful) {
                Log.e("DownloadWorker", "HTTP request failed: ${response.code}")
                dao.updateStatus(taskId, "FAILED")
                return Result.failure()
            }

            val responseBody = response.body
            if (responseBody == null) {
                Log.e("DownloadWorker", "Response body is null")
                dao.updateStatus(taskId, "FAILED")
                return Result.failure()
            }

            // contentLength() is -1 when the server sends no length. Progress then stays 0 until
            // completion, and the final progress call passes -1 for both byte counts.
            val totalBytes = responseBody.contentLength()
            var downloadedBytes = 0L
            var progress: Float
            // A 64 KiB buffer means one DAO write and one setProgress per chunk read. For example,
            // with totalBytes 1,000,000, the first full chunk gives progress 65,536 / 1,000,000 ≈
            // 0.066.
            val buffer = ByteArray(65536)

            applicationContext.contentResolver.openOutputStream(fileUri)?.use { outputStream ->
                responseBody.byteStream().use { inputStream ->
                    while (true) {
                        val bytesRead = inputStream.read(buffer)
                        if (bytesRead == -1) break
                        // Stopping is checked after a read and before the write, so the chunk just
                        // read is not written. Returning from inside use still closes both
                        // streams, because use is inline.
                        if (isStopped) {
                            dao.updateStatus(taskId, "PAUSED")
                            return Result.retry()
                        }

                        outputStream.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        progress = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else 0f

                        dao.updateProgress(
                            taskId = taskId,
                            progress = progress,
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes
                        )

                        setProgress(workDataOf(
                            "progress" to progress,
                            "downloaded_bytes" to downloadedBytes,
                            "total_bytes" to totalBytes
                        ))
                    }
                }
            } ?: throw Exception("无法打开输出流")

            Log.d("DownloadWorker", "Download completed via SAF: $fileUri")
            // COMPLETED is set before progress is forced to 1f. The final call passes totalBytes
            // as both the downloaded and total counts.
            dao.updateStatus(taskId, "COMPLETED")
            dao.updateProgress(taskId, 1f, totalBytes, totalBytes)

            // Download cover if enabled
            if (downloadCover && songCoverUrl.isNotBlank()) {
                try {
                    downloadCoverWithSaf(client, documentFile, songTitle, songCoverUrl)
                } catch (e: Exception) {
                    Log.w("DownloadWorker", "Failed to download cover: ${e.message}")
                }
            }

            return Result.success(workDataOf("task_id" to taskId, "file_path" to fileUri.toString()))
        } catch (e: Exception) {
            // Covers a tree that cannot be opened, a document that cannot be created, a null
            // output stream, and network or IO errors during the copy.
            Log.e("DownloadWorker", "SAF download failed: ${e.message}", e)
            dao.updateStatus(taskId, "FAILED")
            return Result.failure()
        }
    }

    /**
     * Writes the audio to a filesystem path. The path's extension is first replaced with the one
     * derived from the source's format, and the stored row is kept pointing at that path.
     */
    private suspend fun downloadWithFilePath(
        client: OkHttpClient,
        url: PlayUrl,
        ext: String,
        targetPath: String,
        songTitle: String,
        taskId: String,
        dao: DownloadTaskDao,
        songCoverUrl: String,
        downloadCover: Boolean
    ): Result {
        val basePath = targetPath
        val finalPath = replaceExtension(basePath, ext)
        Log.d("DownloadWorker", "Downloading to: $finalPath")

        // The format reported by the source decides the real extension. If it differs, the task
        // row is updated so targetPath names the file actually written, e.g. "/Music/song.mp3" with
        // ext "flac" becomes "/Music/song.flac".
        if (finalPath != basePath) {
            val existingTask = dao.getById(taskId)
            if (existingTask != null) {
                dao.update(existingTask.copy(targetPath = finalPath))
            }
        }

        val httpRequest = Request.Builder()
            .url(url.url)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            .header("Referer", "https://music.163.com/")
            .build()

        val response = client.newCall(httpRequest).execute()
        if (!response.isSuccessful) {
            Log.e("DownloadWorker", "HTTP request failed: ${response.code}")
            dao.updateStatus(taskId, "FAILED")
            return Result.failure()
        }

        val responseBody = response.body
        if (responseBody == null) {
            Log.e("DownloadWorker", "Response body is null")
            dao.updateStatus(taskId, "FAILED")
            return Result.failure()
        }

        val totalBytes = responseBody.contentLength()
        var downloadedBytes = 0L
        var progress: Float
        val buffer = ByteArray(65536)

        // A failed mkdirs is only logged; the writability check below decides what happens next.
        val file = File(finalPath)
        val parentDir = file.parentFile
        if (parentDir != null && !parentDir.exists()) {
            val created = parentDir.mkdirs()
            Log.d("DownloadWorker", "Created directory ${parentDir.path}: $created")
        }

        // When the directory is not writable, nothing is downloaded. The task's targetPath is set
        // to a file under the app's external Music directory, the status ends as PENDING, and the
        // run returns retry.
        if (parentDir != null && !parentDir.canWrite()) {
            Log.e("DownloadWorker", "Cannot write to directory: ${parentDir.path}")
            val fallbackDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            if (fallbackDir == null) {
                dao.updateStatus(taskId, "FAILED")
                return Result.failure()
            }
            val fallbackPath = File(fallbackDir, "$songTitle.$ext").absolutePath
            Log.d("DownloadWorker", "Falling back to: $fallbackPath")
            // The status is set to FAILED and then to PENDING after the path update, so PENDING is
            // the value left stored when retry is returned.
            dao.updateStatus(taskId, "FAILED")
            val existingTask = dao.getById(taskId)
            if (existingTask != null) {
                dao.update(existingTask.copy(targetPath = fallbackPath))
            }
            dao.updateStatus(taskId, "PENDING")
            return Result.retry()
        }

        // FileOutputStream truncates any existing file at finalPath, so a rerun overwrites the
        // earlier partial or complete file.
        responseBody.byteStream().use { inputStream ->
            FileOutputStream(file).use { outputStream ->
                while (true) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break
                    // As in the SAF branch, the chunk read when the stop is seen is dropped, the
                    // row becomes PAUSED, and WorkManager is asked to retry.
                    if (isStopped) {
                        dao.updateStatus(taskId, "PAUSED")
                        return Result.retry()
                    }

                    outputStream.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead
                    progress = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else 0f

                    dao.updateProgress(
                        taskId = taskId,
                        progress = progress,
                        downloadedBytes = downloadedBytes,
                        totalBytes = totalBytes
                    )

                    setProgress(workDataOf(
                        "progress" to progress,
                        "downloaded_bytes" to downloadedBytes,
                        "total_bytes" to totalBytes
                    ))
                }
            }
        }

        Log.d("DownloadWorker", "Download completed: $finalPath")
        dao.updateStatus(taskId, "COMPLETED")
        dao.updateProgress(taskId, 1f, totalBytes, totalBytes)

        // Download cover if enabled
        if (downloadCover && songCoverUrl.isNotBlank()) {
            try {
                // The cover takes the audio file's base name. For example, "/Music/song.flac" with
                // a cover URL ending ".png" gives "/Music/song.png".
                val actualCoverPath = downloadCoverWithFilePath(client, finalPath, songCoverUrl)
                Log.d("DownloadWorker", "Cover downloaded to: $actualCoverPath")
            } catch (e: Exception) {
                Log.w("DownloadWorker", "Failed to download cover: ${e.message}")
            }
        }

        // file_path here is the extension-corrected absolute path, not the original input value.
        return Result.success(workDataOf("task_id" to taskId, "file_path" to finalPath))
    }

    /**
     * 通过 SAF URI 方式下载封面
     */
    private suspend fun downloadCoverWithSaf(
        client: OkHttpClient,
        parentDir: DocumentFile,
        songTitle: String,
        coverUrl: String
    ) {
        // This guard repeats the caller's blank check, so a direct call with an empty URL does
        // nothing.
        if (coverUrl.isBlank()) return

        val safeSongTitle = songTitle.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val coverExt = getCoverExtension(coverUrl)
        val coverFileName = "$safeSongTitle.$coverExt"

        val coverFile = parentDir.createFile("image/*", coverFileName)
            ?: throw Exception("无法创建封面文件")

        val coverUri = coverFile.uri

        val request = Request.Builder()
            .url(coverUrl)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            throw Exception("封面下载失败: ${response.code}")
        }

        // A null body or a null output stream each throws with its own message.
        response.body?.let { responseBody ->
            applicationContext.contentResolver.openOutputStream(coverUri)?.use { outputStream ->
                responseBody.byteStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: throw Exception("无法打开封面输出流")
        } ?: throw Exception("封面响应为空")

        Log.d("DownloadWorker", "Cover downloaded via SAF: $coverUri")
    }

    /**
     * 通过文件路径方式下载封面
     */
    private fun downloadCoverWithFilePath(
        client: OkHttpClient,
        musicFilePath: String,
        coverUrl: String
    ): String {
        if (coverUrl.isBlank()) return ""

        val musicFile = File(musicFilePath)
        val parentDir = musicFile.parentFile ?: return ""
        val musicName = musicFile.nameWithoutExtension
        val coverExt = getCoverExtension(coverUrl)
        val coverFileName = "$musicName.$coverExt"
        val coverFile = File(parentDir, coverFileName)

        val request = Request.Builder()
            .url(coverUrl)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            throw Exception("封面下载失败: ${response.code}")
        }

        response.body?.let { responseBody ->
            FileOutputStream(coverFile).use { outputStream ->
                responseBody.byteStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } ?: throw Exception("封面响应为空")

        Log.d("DownloadWorker", "Cover downloaded to: ${coverFile.absolutePath}")
        return coverFile.absolutePath
    }

    /**
     * 根据URL获取封面文件扩展名
     */
    private fun getCoverExtension(url: String): String {
        val lowerUrl = url.lowercase()
        return when {
            lowerUrl.endsWith(".png") -> "png"
            lowerUrl.endsWith(".webp") -> "webp"
            lowerUrl.endsWith(".gif") -> "gif"
            else -> "jpg"
        }
    }

    companion object {
        /**
         * The keys here must match the names doWork reads. The work runs only with a connected
         * network. It is expedited, but runs as normal work when the expedited quota is used up.
         * Retries back off linearly from 10 seconds, giving about 10 s, 20 s, 30 s. The
         * "download_<taskId>" tag lets callers find or cancel the work for one task.
         */
        fun buildWorkRequest(
            taskId: String,
            songId: String,
            songTitle: String,
            songArtist: String,
            sourceId: String,
            platformId: String,
            quality: String,
            targetPath: String,
            songCoverUrl: String = ""
        ): OneTimeWorkRequest {
            val inputData = workDataOf(
                "task_id" to taskId,
                "song_id" to songId,
                "song_title" to songTitle,
                "song_artist" to songArtist,
                "song_cover_url" to songCoverUrl,
                "source_id" to sourceId,
                "platform_id" to platformId,
                "quality" to quality,
                "target_path" to targetPath
            )

            return OneTimeWorkRequestBuilder<DownloadWorker>()
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000L,
                    TimeUnit.MILLISECONDS
                )
                .addTag("download_$taskId")
                .build()
        }

        /**
         * Input is lowercased and trimmed, so " FLAC " gives "flac". Anything unlisted, including
         * an empty string, maps to "mp3".
         */
        fun formatToExtension(format: String): String {
            return when (format.lowercase().trim()) {
                "mp3" -> "mp3"
                "flac" -> "flac"
                "mflac" -> "flac"
                "m4a" -> "m4a"
                "mp4a" -> "m4a"
                "aac" -> "m4a"
                "ogg" -> "ogg"
                "wav" -> "wav"
                "ape" -> "ape"
                else -> "mp3"
            }
        }

        /**
         * A dot counts as an extension only when it comes after the last slash or backslash. For
         * example, "/Music/song.mp3" with "flac" gives "/Music/song.flac", while "/Music/a.b/song"
         * gives "/Music/a.b/song.flac".
         */
        fun replaceExtension(path: String, ext: String): String {
            val dotIndex = path.lastIndexOf('.')
            val slashIndex = maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\'))
            val base = if (dotIndex > slashIndex) path.substring(0, dotIndex) else path
            return "$base.$ext"
        }

        /**
         * Returns the qualities after the requested one in a fixed highest-to-lowest order. HIGH
         * gives [STANDARD], STANDARD gives an empty list, and a quality not in the order also
         * gives an empty list.
         */
        private fun qualityFallbackChain(requested: MusicQuality): List<MusicQuality> {
            val order = listOf(
                MusicQuality.MASTER,
                MusicQuality.HI_RES,
                MusicQuality.LOSSLESS,
                MusicQuality.HIGH,
                MusicQuality.STANDARD
            )
            val idx = order.indexOf(requested)
            return if (idx >= 0) order.subList(idx + 1, order.size) else emptyList()
        }
    }
}
