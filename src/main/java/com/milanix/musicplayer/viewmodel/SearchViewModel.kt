/*
 * Drives the search screen: it merges song results from source plugins and backend platforms into
 * one sorted list, pages through them, and starts playback or queued downloads. All screen data
 * lives in one SearchUiState flow that each action replaces by copy, while one-shot messages go
 * out through a separate event flow. Tabs are rebuilt whenever the enabled plugins change.
 * selectedSourceIndex 0 queries every source, and any other index maps to sourceTabs[index - 1]. A
 * download first stores a pending task row, then enqueues a WorkManager request carrying the same
 * task id.
 */
package com.milanix.musicplayer.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.milanix.musicplayer.data.local.dao.DownloadTaskDao
import com.milanix.musicplayer.data.local.dao.PlayHistoryDao
import com.milanix.musicplayer.data.plugin.manager.PluginManager
import com.milanix.musicplayer.data.plugin.protocol.SearchType
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.download.worker.DownloadWorker
import com.milanix.musicplayer.player.PlayerController
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Get short name for platform (qs, qq, kw, wy, etc.)
 */
private fun shortPlatformName(id: String): String = when (id.lowercase()) {
    "qq音乐", "qq" -> "qq"
    "网易云", "netease" -> "wy"
    "酷我音乐", "kuwo" -> "kw"
    "酷狗音乐", "kugou" -> "kg"
    "汽水音乐", "qishui" -> "qs"
    "咪咕音乐", "migu" -> "mg"
    else -> id.take(4)
}

/**
 * Get platform sort priority (QQ highest, NetEase second, then Kuwo, Kugou, etc.)
 */
private fun platformSortOrder(song: Song): Int {
    // Only the text before the first colon is compared, or the whole id if there is no colon; for
    // example, "qq:123" gives "qq" and ranks 0. The checks run in order and the first match wins.
    val platform = song.platformId.substringBefore(':').lowercase()
    // A missing server_source becomes an empty string, which matches none of the names below, so
    // platform alone decides.
    val serverSource = song.extra["server_source"]?.lowercase() ?: ""

    // QQ Music
    if (platform.contains("qq") || serverSource.contains("qq")) return 0
    // NetEase
    if (platform.contains("网易") || serverSource.contains("网易") || serverSource.contains("netease")) return 1
    // Kuwo
    if (platform.contains("酷我") || serverSource.contains("酷我")) return 2
    // Kugou
    if (platform.contains("酷狗") || serverSource.contains("酷狗")) return 3
    // Migu
    if (platform.contains("咪咕") || serverSource.contains("咪咕")) return 4
    // Others
    return 9
}

/**
 * Version priority (original → Live → Remix → Cover → Instrumental → Demo)
 */
private fun versionSortOrder(song: Song): Int {
    val title = song.title.lowercase()
    // The first matching branch wins, so a title containing both "live" and "remix" ranks 2.
    // Matching is by substring, so "dj" anywhere in a title ranks it 3.
    return when {
        title.contains("live") || title.contains("现场") -> 2
        title.contains("remix") || title.contains("dj") -> 3
        title.contains("cover") || title.contains("翻唱") -> 4
        title.contains("伴奏") || title.contains("instrumental") -> 5
        title.contains("demo") -> 6
        else -> 0 // original
    }
}

/**
 * Hilt supplies every dependency; context is the application context and is used only to reach
 * WorkManager.
 */
@HiltViewModel
class SearchViewModel @Inject constructor(
    private val pluginManager: PluginManager,
    private val playerController: PlayerController,
    private val downloadTaskDao: DownloadTaskDao,
    private val playHistoryDao: PlayHistoryDao,
    private val downloadSettingsManager: DownloadSettingsManager,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * Each update copies the current value, so any field not named in a copy keeps its old value.
     */
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    /**
     * With no replay or buffer, a message emitted while nothing collects is dropped, and emit
     * suspends until every active collector has taken it.
     */
    private val _event = MutableSharedFlow<String>()
    val event: SharedFlow<String> = _event.asSharedFlow()

    /**
     * Tabs after the all-sources tab, in display order; rebuildTabs writes this list, and doSearch
     * reads it at selectedSourceIndex - 1.
     */
    private var sourceTabs: List<SourceTab> = emptyList()

    /**
     * The three collectors below run until viewModelScope is cancelled when the ViewModel is
     * cleared.
     */
    init {
        // Collect play history
        viewModelScope.launch {
            // Each emission of the 50 newest history rows replaces recentSongs entirely.
            playHistoryDao.getRecent(50).collect { entities ->
                val songs = entities.map {
                    // Positional arguments follow the Song constructor order, and extra is set to
                    // an empty map.
                    Song(
                        it.songId, it.songTitle, it.songArtist, it.songAlbum, it.duration,
                        it.songCoverUrl, it.sourceId, it.platformId, extra = emptyMap()
                    )
                }
                _uiState.value = _uiState.value.copy(recentSongs = songs)
            }
        }

        viewModelScope.launch {
            // The emitted plugin list is ignored; each change triggers a fresh fetch of platforms
            // and sources.
            pluginManager.enabledPlugins.collect {
                rebuildTabs()
            }
        }
        viewModelScope.launch {
            // Player errors are passed on as events, so the screen shows them the same way as its
            // own messages.
            playerController.error.collect { msg ->
                _event.emit(msg)
            }
        }
    }

    /**
     * Backend platform tabs are added first and plugin tabs after them, so backend tabs always
     * take the lower indexes.
     */
    private suspend fun rebuildTabs() {
        val tabs = mutableListOf<SourceTab>()
        // If listing backend platforms throws, those tabs are left out and only plugin tabs
        // remain. Errors from getAllSources below are not caught here.
        try {
            val platforms = pluginManager.getBackendPlatforms()
            // Only the key of each pair is used; it becomes the backend id, and its short form
            // becomes the label.
            platforms.forEach { (id, _) ->
                tabs.add(SourceTab(
                    displayName = shortPlatformName(id),
                    backendPlatformId = id
                ))
            }
        } catch (_: Exception) { }

        // The plugin with id backend_server gets no tab of its own, although the all-sources
        // search still queries every source from getAllSources.
        val plugins = pluginManager.getAllSources()
            .filter { it.pluginId != "backend_server" }
        for (plugin in plugins) {
            tabs.add(SourceTab(displayName = plugin.pluginName, pluginId = plugin.pluginId))
        }

        sourceTabs = tabs
        // selectedSourceIndex is not reset; if the list shrinks below it, doSearch finds no tab
        // and returns no songs and no error.
        _uiState.value = _uiState.value.copy(
            availableSources = tabs.map { it.displayName }
        )
    }

    /**
     * Starts a fresh search at page 1. Blank input is ignored and leaves the current results in
     * place.
     */
    fun search(keyword: String) {
        if (keyword.isBlank()) return
        // Clear old results immediately, show loading
        _uiState.value = _uiState.value.copy(
            songs = emptyList(), isLoading = true, error = null, page = 1, keyword = keyword
        )
        viewModelScope.launch {
            try {
                // An error is shown only when nothing was found. For example, if one plugin
                // returns 10 songs and another throws, error stays null and the failure is
                // dropped.
                val (results, hasMore, errors) = doSearch(keyword, 1)
                _uiState.value = _uiState.value.copy(
                    songs = results, isLoading = false, hasMore = hasMore,
                    error = if (results.isEmpty() && errors.isNotEmpty()) errors.joinToString("\n") else null
                )
            } catch (e: Exception) {
                // doSearch catches failures per source itself, so this catch only sees errors from
                // outside those blocks, such as from getAllSources.
                _uiState.value = _uiState.value.copy(isLoading = false, error = "搜索失败: ${e.message}")
            }
        }
    }

    /**
     * Appends the next page for the stored keyword. The call is ignored while a load is running or
     * when the last result reported no more pages.
     */
    fun loadMore() {
        val state = _uiState.value
        if (state.isLoading || !state.hasMore) return
        val nextPage = state.page + 1
        // Setting isLoading here makes the guard above reject repeat calls until this request
        // finishes.
        _uiState.value = state.copy(isLoading = true, page = nextPage)
        viewModelScope.launch {
            try {
                // Per-source error messages are discarded for later pages.
                val (results, hasMore, _) = doSearch(state.keyword, nextPage)
                // New results are appended to the songs captured before launch. Each page is
                // sorted on its own, so the combined list is ordered only within each page.
                _uiState.value = _uiState.value.copy(
                    songs = state.songs + results,
                    isLoading = false, hasMore = hasMore
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /**
     * Returns the songs found, whether any queried source reported more pages, and one message per
     * failed source. Index 0 asks every source in turn; any other index asks only one tab, either
     * a backend platform through the plugin manager or a single plugin.
     */
    private suspend fun doSearch(keyword: String, page: Int): Triple<List<Song>, Boolean, List<String>> {
        val allSongs = mutableListOf<Song>()
        val errors = mutableListOf<String>()
        var hasMore = false
        // The index is read from state at call time, not passed in, so search and loadMore both
        // follow the tab selected when they run.
        val currentIndex = _uiState.value.selectedSourceIndex

        if (currentIndex == 0) {
            // First tab: search every source known to the plugin manager
            val allClientPlugins = pluginManager.getAllSources()
            // With no sources, the hint is returned as an error, and search shows it because the
            // results are empty.
            if (allClientPlugins.isEmpty()) {
                return Triple(emptyList(), false, listOf("请先在「插件」页安装并启用音源插件"))
            }
            for (plugin in allClientPlugins) {
                try {
                    // Plugins are queried one after another, so a slow plugin delays the rest. A
                    // failure in one is recorded and does not stop the others.
                    val result = plugin.search(keyword, page, SearchType.SONG)
                    allSongs.addAll(result.songs)
                    if (result.hasMore) hasMore = true
                } catch (e: Exception) {
                    errors.add("${plugin.pluginName}: ${e.message}")
                }
            }
        } else {
            // Specific tab selected
            val tab = sourceTabs.getOrNull(currentIndex - 1)
            // An index past the end gives a null tab; then nothing is searched and no error is
            // reported.
            val platformId = tab?.backendPlatformId
            val pluginId = tab?.pluginId
            // A backend id is checked first. rebuildTabs sets only one of the two ids on each tab.
            if (tab != null && platformId != null) {
                try {
                    val result = pluginManager.searchBackendPlatform(keyword, page, platformId)
                    allSongs.addAll(result.songs)
                    hasMore = result.hasMore
                } catch (e: Exception) {
                    errors.add("${tab.displayName}: ${e.message}")
                }
            } else if (tab != null && pluginId != null) {
                val plugin = pluginManager.getSource(pluginId)
                // If the plugin has disappeared since the tabs were built, the result is empty
                // with no error.
                if (plugin != null) {
                    try {
                        val result = plugin.search(keyword, page, SearchType.SONG)
                        allSongs.addAll(result.songs)
                        hasMore = result.hasMore
                    } catch (e: Exception) {
                        errors.add("${tab.displayName}: ${e.message}")
                    }
                }
            }
        }

        // Sort by platform then version
        allSongs.sortWith(compareBy<Song> { platformSortOrder(it) }.thenBy { versionSortOrder(it) })
        // allSongs was just sorted by platform rank, then version rank. sortWith is stable, so
        // songs with equal ranks keep the order in which sources returned them.
        return Triple(allSongs, hasMore, errors)
    }

    /**
     * Switching tabs re-runs the stored keyword from page 1. With no keyword, only the index
     * changes.
     */
    fun selectSource(index: Int) {
        _uiState.value = _uiState.value.copy(selectedSourceIndex = index)
        if (_uiState.value.keyword.isNotBlank()) {
            search(_uiState.value.keyword)
        }
    }

    /**
     * Uses the quality currently held in the player state. A failure becomes an event message and
     * does not touch uiState.
     */
    fun playSong(song: Song) {
        viewModelScope.launch {
            try {
                val quality = playerController.state.value.quality
                playerController.play(song, quality)
            } catch (e: Exception) {
                _event.emit("播放失败: ${e.message}")
            }
        }
    }

    /**
     * An empty list only emits a message. Otherwise the whole list goes to the player, starting at
     * startIndex, which is not checked here.
     */
    fun playAll(songs: List<Song>, startIndex: Int = 0) {
        if (songs.isEmpty()) {
            viewModelScope.launch { _event.emit("列表为空") }
            return
        }
        viewModelScope.launch {
            try {
                val quality = playerController.state.value.quality
                playerController.playList(songs, startIndex, quality)
                _event.emit("正在播放 ${songs.size} 首歌曲")
            } catch (e: Exception) {
                _event.emit("播放失败: ${e.message}")
            }
        }
    }

    /** Batch download all songs in the list */
    fun downloadAll(songs: List<Song>) {
        if (songs.isEmpty()) {
            viewModelScope.launch { _event.emit("列表为空") }
            return
        }
        // Each song is queued on its own. A failure for one song is swallowed and that song is
        // left out of the count; for example, 5 songs with 1 failing insert report 4 queued.
        viewModelScope.launch {
            try {
                var count = 0
                for (song in songs) {
                    try {
                        val taskId = UUID.randomUUID().toString()
                        // The path setting is read again for each song, so a change during the
                        // loop applies to the songs after it.
                        val downloadDir = downloadSettingsManager.downloadPath.first()
                        val dir = File(downloadDir)
                        dir.mkdirs()
                        val quality = bestQuality(song)
                        // Qualities at or above LOSSLESS in enum order get a flac extension; all
                        // others get mp3.
                        val ext = if (quality.ordinal >= MusicQuality.LOSSLESS.ordinal) "flac" else "mp3"
                        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets
                        // and pipe become underscores; for example, "A/B - C?" becomes "A_B - C_".
                        val safeName = "${song.artist} - ${song.title}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
                        val filePath = if (downloadDir.startsWith("content://")) downloadDir else File(dir, "$safeName.$ext").absolutePath
                        val entity = com.milanix.musicplayer.data.local.entity.DownloadTaskEntity(
                            id = taskId, songId = song.id, songTitle = song.title,
                            songArtist = song.artist, songCoverUrl = song.coverUrl,
                            sourceId = song.sourceId, platformId = song.platformId,
                            quality = quality.name, targetPath = filePath, status = "PENDING"
                        )
                        // The row is inserted before the work is enqueued, and both share taskId,
                        // which links the stored task to the queued work.
                        downloadTaskDao.insert(entity)
                        val work = DownloadWorker.buildWorkRequest(
                            taskId = taskId, songId = song.id, songTitle = song.title,
                            songArtist = song.artist, sourceId = song.sourceId,
                            platformId = song.platformId, quality = quality.name,
                            targetPath = filePath, songCoverUrl = song.coverUrl
                        )
                        // A fresh random taskId is used each time, so queuing the same song twice
                        // creates two separate tasks.
                        WorkManager.getInstance(context).enqueue(work)
                        count++
                    } catch (_: Exception) { }
                }
                _event.emit("已添加 $count 首歌曲到下载队列")
            } catch (e: Exception) {
                // Reached only by failures outside the per-song catch.
                _event.emit("批量下载失败: ${e.message}")
            }
        }
    }

    /**
     * The default quality is computed from the song on each call. The steps match one iteration of
     * downloadAll, but a failure is reported as an event, and the success message names the
     * quality label.
     */
    fun downloadSong(song: Song, quality: MusicQuality = bestQuality(song)) {
        viewModelScope.launch {
            try {
                val taskId = UUID.randomUUID().toString()
                val downloadDir = downloadSettingsManager.downloadPath.first()
                val dir = File(downloadDir)
                dir.mkdirs()
                val ext = if (quality.ordinal >= MusicQuality.LOSSLESS.ordinal) "flac" else "mp3"
                val safeName = "${song.artist} - ${song.title}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
                val filePath = if (downloadDir.startsWith("content://")) downloadDir else File(dir, "$safeName.$ext").absolutePath

                val entity = com.milanix.musicplayer.data.local.entity.DownloadTaskEntity(
                    id = taskId,
                    songId = song.id,
                    songTitle = song.title,
                    songArtist = song.artist,
                    songCoverUrl = song.coverUrl,
                    sourceId = song.sourceId,
                    platformId = song.platformId,
                    quality = quality.name,
                    targetPath = filePath,
                    status = "PENDING"
                )
                downloadTaskDao.insert(entity)

                val work = DownloadWorker.buildWorkRequest(
                    taskId = taskId,
                    songId = song.id,
                    songTitle = song.title,
                    songArtist = song.artist,
                    sourceId = song.sourceId,
                    platformId = song.platformId,
                    quality = quality.name,
                    targetPath = filePath,
                    songCoverUrl = song.coverUrl
                )
                WorkManager.getInstance(context).enqueue(work)

                Log.d("SearchViewModel", "Download work enqueued: taskId=$taskId, workId=${work.id}")
                _event.emit("已加入下载 [${quality.label}]: ${song.title}")
            } catch (e: Exception) {
                _event.emit("下载失败: ${e.message}")
            }
        }
    }

    /**
     * Picks the offered quality with the highest enum ordinal. An empty list falls back to HIGH.
     */
    private fun bestQuality(song: Song): MusicQuality =
        song.availableQualities.maxByOrNull { it.ordinal } ?: MusicQuality.HIGH

    fun clear() {
        // Resets every field to its default, including keyword, tab index and recentSongs, but
        // keeps the tab labels. recentSongs stays empty until the history flow emits again.
        _uiState.value = SearchUiState(availableSources = _uiState.value.availableSources)
    }
}
