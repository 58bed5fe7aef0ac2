/*
 * Backs the playlist screen: it exposes the stored playlists, the songs of the opened playlist,
 * per-playlist song counts and plugin search results as StateFlows, and reports each outcome as a
 * one-line text message on a shared event flow. User actions launch coroutines in viewModelScope
 * that write through the DAOs and then emit a message. Song counts are rebuilt by
 * SongCountCollector whenever playlists emits, and they are patched for one id after songs are
 * added or removed. Search runs from a debounced query flow, or at once when the source changes,
 * against either the chosen source or all sources. Downloads turn songs into task rows plus
 * WorkManager requests that share one id.
 */
package com.milanix.musicplayer.ui.screen.playlist

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.milanix.musicplayer.data.local.dao.DownloadTaskDao
import com.milanix.musicplayer.data.local.dao.PlaylistDao
import com.milanix.musicplayer.data.local.dao.SongDao
import com.milanix.musicplayer.data.local.entity.DownloadTaskEntity
import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import com.milanix.musicplayer.data.local.entity.PlaylistSongCrossRef
import com.milanix.musicplayer.data.local.entity.SongEntity
import com.milanix.musicplayer.data.plugin.manager.PluginManager
import com.milanix.musicplayer.data.plugin.protocol.IPluginSource
import com.milanix.musicplayer.data.plugin.protocol.SearchType
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.domain.model.Playlist
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.download.worker.DownloadWorker
import com.milanix.musicplayer.player.PlayerController
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hilt supplies every constructor argument. The application context is used only to get
 * WorkManager, so no activity is held.
 */
@HiltViewModel
@OptIn(ExperimentalCoroutinesApi::class)
class PlaylistViewModel @Inject constructor(
    private val playlistDao: PlaylistDao,
    private val songDao: SongDao,
    private val playerController: PlayerController,
    private val pluginManager: PluginManager,
    private val downloadTaskDao: DownloadTaskDao,
    private val downloadSettingsManager: DownloadSettingsManager,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * Starts as an empty list until the DAO's first emission. The init block collects this flow
     * for the ViewModel's whole life, so the upstream query stays active while the ViewModel
     * exists.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = playlistDao.getAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With no replay and no buffer, emit suspends until current collectors take the message, and a
     * message emitted while nothing collects is dropped.
     */
    private val _event = MutableSharedFlow<String>()
    val event: SharedFlow<String> = _event.asSharedFlow()

    /**
     * null means no playlist is open, which makes selectedPlaylistSongs an empty list.
     */
    private val _selectedPlaylistId = MutableStateFlow<String?>(null)

    /**
     * flatMapLatest cancels the previous playlist's song query each time the id changes. For
     * example, opening A and then B stops A's flow, so only B's songs are emitted.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val selectedPlaylistSongs: StateFlow<List<SongEntity>> = _selectedPlaylistId
        .flatMapLatest { id -> playlistSongsFlow(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Songs of the selected playlist, or an empty list while none is selected
    private fun playlistSongsFlow(playlistId: String?): Flow<List<SongEntity>> =
        if (playlistId != null) playlistDao.getSongsForPlaylist(playlistId) else flowOf(emptyList())

    /**
     * Maps a playlist id to its song count. SongCountCollector replaces the whole map, and the add
     * and remove paths replace it with a copy that has one entry changed.
     */
    private val _songCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val songCounts: StateFlow<Map<String, Int>> = _songCounts.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Playlist>>(emptyList())
    val searchResults: StateFlow<List<Playlist>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    /**
     * Holds the id of the remote playlist being imported, or null. A second import overwrites it,
     * and whichever import finishes first resets it to null.
     */
    private val _importingPlaylist = MutableStateFlow<String?>(null)
    val importingPlaylist: StateFlow<String?> = _importingPlaylist.asStateFlow()

    private val _availableSources = MutableStateFlow<List<IPluginSource>>(emptyList())
    val availableSources: StateFlow<List<IPluginSource>> = _availableSources.asStateFlow()

    /**
     * null means every source is searched.
     */
    private val _selectedSource = MutableStateFlow<IPluginSource?>(null)
    val selectedSource: StateFlow<IPluginSource?> = _selectedSource.asStateFlow()

    init {
        // Auto-update song counts when playlists change
        viewModelScope.launch {
            // Each new playlist list recomputes every count, so the counts follow creations and
            // deletions.
            playlists.collect(SongCountCollector(this@PlaylistViewModel))
        }

        // Load available sources
        viewModelScope.launch {
            // A failure leaves the source list empty and emits no event.
            try {
                _availableSources.value = pluginManager.getAllSources()
            } catch (e: Exception) {
                // ignore
            }
        }

        // Debounced search
        viewModelScope.launch {
            // A query reaches searchPlaylists only after 500 ms without a change, so typing "abc"
            // quickly runs one search for "abc". Searches run inside this collector, so the next
            // query waits until the running search finishes.
            NonBlankFilterFlow(_searchQuery.debounce(500L))
                .collect(SearchQueryCollector(this@PlaylistViewModel))
        }
    }

    /**
     * A blank query clears results at once, without waiting for the debounce.
     */
    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
        if (query.isBlank()) {
            _searchResults.value = emptyList()
        }
    }

    fun selectSource(source: IPluginSource?) {
        _selectedSource.value = source
        // Re-runs the current query right away against the new source, bypassing the debounce.
        // With a blank query, only the choice is stored.
        if (_searchQuery.value.isNotBlank()) {
            viewModelScope.launch {
                searchPlaylists(_searchQuery.value)
            }
        }
    }

    /**
     * Builds one playlist-shaped result per source that returned songs, keeping source order. Each
     * source gets page 1 of a SONG search, and a source that throws is skipped. The old results
     * are replaced only after every source has answered. isSearching is reset in finally even when
     * the search fails.
     */
    private suspend fun searchPlaylists(keyword: String) {
        _isSearching.value = true
        try {
            val results = mutableListOf<Playlist>()
            val sources = _selectedSource.value?.let { listOf(it) } ?: pluginManager.getAllSources()

            for (source in sources) {
                try {
                    val searchResult = source.search(keyword, 1, SearchType.SONG)
                    if (searchResult.songs.isNotEmpty()) {
                        // The id joins the plugin id and the keyword, so plugin "p1" and keyword
                        // "jay" give "search_p1_jay". The cover is taken from the first song, or
                        // is empty.
                        results.add(
                            Playlist(
                                id = "search_${source.pluginId}_$keyword",
                                name = "${source.pluginName}: $keyword",
                                coverUrl = searchResult.songs.firstOrNull()?.coverUrl ?: "",
                                songs = searchResult.songs
                            )
                        )
                    }
                } catch (e: Exception) {
                    // continue to next source
                }
            }

            _searchResults.value = results
        } catch (e: Exception) {
            // Reached when getting the source list throws, because errors from each source are
            // swallowed inside the loop.
            _event.emit("搜索失败: ${e.message}")
        } finally {
            _isSearching.value = false
        }
    }

    /**
     * Setting the query to blank also reaches the debounced flow, but results are cleared here
     * directly.
     */
    fun clearSearch() {
        _searchQuery.value = ""
        _searchResults.value = emptyList()
    }

    /**
     * A blank name only emits a prompt, and no playlist is written.
     */
    fun createPlaylist(name: String) {
        if (name.isBlank()) {
            viewModelScope.launch {
                _event.emit("请输入歌单名称")
            }
            return
        }
        viewModelScope.launch {
            CreatePlaylistAction(name, this@PlaylistViewModel).run()
        }
    }

    fun renamePlaylist(id: String, newName: String) {
        if (newName.isBlank()) {
            viewModelScope.launch {
                _event.emit("名称不能为空")
            }
            return
        }
        viewModelScope.launch {
            // An unknown id ends quietly with no event. updateTime is set to the current epoch
            // milliseconds.
            val playlist = playlistDao.getById(id) ?: return@launch
            playlistDao.update(playlist.copy(name = newName, updateTime = System.currentTimeMillis()))
            _event.emit("已重命名为: $newName")
        }
    }

    /**
     * The message is emitted whether or not any row matched the id.
     */
    fun deletePlaylist(id: String) {
        viewModelScope.launch {
            playlistDao.deleteById(id)
            _event.emit("已删除")
        }
    }

    /**
     * Switches selectedPlaylistSongs to this playlist's songs.
     */
    fun openPlaylist(id: String) {
        _selectedPlaylistId.value = id
    }

    fun closePlaylist() {
        _selectedPlaylistId.value = null
    }

    /**
     * A song row is written only if its id is new, so an existing row keeps its stored fields. The
     * position given to the cross-ref is the count before the insert, so a playlist holding 3
     * songs places the new one at position 3.
     */
    fun addSongToPlaylist(playlistId: String, song: Song) {
        viewModelScope.launch {
            try {
                // Ensure song exists
                val existingSong = songDao.getById(song.id)
                if (existingSong == null) {
                    songDao.insert(
                        SongEntity(
                            id = song.id,
                            title = song.title,
                            artist = song.artist,
                            album = song.album,
                            duration = song.duration,
                            coverUrl = song.coverUrl ?: "",
                            sourceId = song.sourceId,
                            platformId = song.platformId
                        )
                    )
                }
                // Add to playlist, at the end
                playlistDao.insertCrossRef(PlaylistSongCrossRef(playlistId, song.id, playlistDao.getSongCount(playlistId)))
                // Update song count
                val counts = _songCounts.value.toMutableMap()
                // The count is read again after the insert, so the map shows the stored count.
                counts[playlistId] = playlistDao.getSongCount(playlistId)
                _songCounts.value = counts
                _event.emit("已添加到歌单")
            } catch (e: Exception) {
                _event.emit("添加失败: ${e.message}")
            }
        }
    }

    fun addSongsToPlaylist(playlistId: String, songs: List<Song>) {
        viewModelScope.launch {
            // This counts every song processed, with no check here for whether it was already
            // in the playlist.
            AddSongsToPlaylistAction(songs, this@PlaylistViewModel, playlistId).run()
        }
    }

    /**
     * Each import creates a new local playlist with a fresh UUID, so importing the same remote
     * playlist twice gives two local copies.
     */
    fun importPlaylistToLocal(playlist: Playlist) {
        viewModelScope.launch {
            _importingPlaylist.value = playlist.id
            try {
                // Create local playlist
                val localPlaylistId = UUID.randomUUID().toString()
                playlistDao.insert(PlaylistEntity(localPlaylistId, playlist.name, playlist.coverUrl))

                // Add songs
                if (playlist.songs.isNotEmpty()) {
                    // The songs are written before the import message and the reset of
                    // importingPlaylist. Errors while adding songs emit their own "添加失败" event,
                    // and then no import success follows.
                    if (!AddSongsToPlaylistAction(playlist.songs, this@PlaylistViewModel, localPlaylistId).run()) return@launch
                }

                // Reached when the remote playlist had no songs or when every song was added.
                _event.emit("已导入歌单: ${playlist.name}")
            } catch (e: Exception) {
                // Catches failures of the playlist insert. Failures while adding songs are caught
                // inside the action and return early.
                _event.emit("导入失败: ${e.message}")
            } finally {
                _importingPlaylist.value = null
            }
        }
    }

    /**
     * The count is read again after the removal and stored in a copied map, as on the add path.
     */
    fun removeSongFromPlaylist(playlistId: String, songId: String) {
        viewModelScope.launch {
            playlistDao.removeSong(playlistId, songId)
            // Update song count
            val counts = _songCounts.value.toMutableMap()
            counts[playlistId] = playlistDao.getSongCount(playlistId)
            _songCounts.value = counts
            _event.emit("已移除")
        }
    }

    /**
     * Plays the whole list from index 0 with the quality the player already uses.
     */
    fun playAllSongs(songs: List<SongEntity>) {
        if (songs.isEmpty()) {
            viewModelScope.launch {
                _event.emit("歌单为空")
            }
            return
        }
        viewModelScope.launch {
            // Turns each stored row back into a Song and carries its filePath along with the other
            // fields.
            val songList = songs.map { entity ->
                Song(
                    id = entity.id,
                    title = entity.title,
                    artist = entity.artist,
                    album = entity.album,
                    duration = entity.duration,
                    coverUrl = entity.coverUrl,
                    sourceId = entity.sourceId,
                    platformId = entity.platformId,
                    filePath = entity.filePath
                )
            }
            try {
                val quality = playerController.state.value.quality
                playerController.playList(songList, 0, quality)
                _event.emit("正在播放 ${songList.size} 首歌曲")
            } catch (e: Exception) {
                _event.emit("播放失败: ${e.message}")
            }
        }
    }

    /**
     * index picks the starting song, and the message names that same song.
     */
    fun playSong(songs: List<SongEntity>, index: Int) {
        if (songs.isEmpty()) {
            viewModelScope.launch {
                _event.emit("歌单为空")
            }
            return
        }
        viewModelScope.launch {
            val songList = songs.map { entity ->
                Song(
                    id = entity.id,
                    title = entity.title,
                    artist = entity.artist,
                    album = entity.album,
                    duration = entity.duration,
                    coverUrl = entity.coverUrl,
                    sourceId = entity.sourceId,
                    platformId = entity.platformId,
                    filePath = entity.filePath
                )
            }
            try {
                val quality = playerController.state.value.quality
                playerController.playList(songList, index, quality)
                _event.emit("正在播放: ${songList[index].title}")
            } catch (e: Exception) {
                _event.emit("播放失败: ${e.message}")
            }
        }
    }

    /**
     * For each song without an existing download task, this searches the configured download
     * source by "title artist", picks a remote match, writes a task row and enqueues a worker.
     * Songs that are skipped or have no result are not counted.
     */
    fun downloadAllSongs(songs: List<SongEntity>) {
        if (songs.isEmpty()) {
            viewModelScope.launch {
                _event.emit("歌单为空")
            }
            return
        }
        viewModelScope.launch {
            try {
                // The stored setting is a plugin id. A missing or unknown id stops here with a
                // prompt.
                val downloadSource = downloadSettingsManager.getDownloadSource()
                val selectedSource = pluginManager.getAllSources()
                    .find { it.pluginId == downloadSource }

                if (selectedSource == null) {
                    _event.emit("请先在设置中选择下载源")
                    return@launch
                }

                var addedCount = 0
                for (song in songs) {
                    // Check if already downloaded
                    val existing = downloadTaskDao.getBySongId(song.id)
                    if (existing != null) {
                        continue // Skip already downloaded
                    }

                    // Try to find matching song in download source
                    val songs = try {
                        // A failed search becomes an empty result, so a failure skips only that
                        // song.
                        selectedSource.search("${song.title} ${song.artist}", 1, SearchType.SONG).songs
                    } catch (_: Exception) {
                        emptyList()
                    }
                    // A match needs only the title or the artist to contain the local value. If
                    // nothing matches, the first result is used. The task takes its id on the
                    // download source from remoteSong and the rest from the local song.
                    val remoteSong = songs.find {
                        it.title.contains(song.title, ignoreCase = true) ||
                        it.artist.contains(song.artist, ignoreCase = true)
                    } ?: songs.firstOrNull()

                    if (remoteSong == null) continue

                    // A content:// folder is passed as is; the worker names the file in it.
                    val downloadDir = downloadSettingsManager.downloadPath.first()
                    // Characters not allowed in file names become "_", so "AC/DC - Back: In"
                    // becomes "AC_DC - Back_ In".
                    val safeName = "${song.artist} - ${song.title}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    val targetPath = if (downloadDir.startsWith("content://")) downloadDir
                        else File(downloadDir, "$safeName.mp3").absolutePath

                    // Create download task
                    val task = DownloadTaskEntity(
                        id = UUID.randomUUID().toString(),
                        songId = song.id,
                        songTitle = song.title,
                        songArtist = song.artist,
                        songCoverUrl = song.coverUrl,
                        sourceId = selectedSource.pluginId,
                        platformId = remoteSong.platformId,
                        quality = MusicQuality.HIGH.name,
                        targetPath = targetPath
                    )
                    downloadTaskDao.insert(task)
                    // The task row is written before its work is enqueued, and both carry its id.
                    WorkManager.getInstance(context).enqueue(
                        DownloadWorker.buildWorkRequest(
                            task.id, task.songId, task.songTitle, task.songArtist, task.sourceId,
                            task.platformId, task.quality, task.targetPath, task.songCoverUrl
                        )
                    )
                    addedCount++
                }

                // Reports the number of new tasks, or a separate message when none were created.
                if (addedCount > 0) {
                    _event.emit("已添加 $addedCount 首歌曲到下载队列")
                } else {
                    _event.emit("没有可下载的歌曲")
                }
            } catch (e: Exception) {
                // An exception ends the loop, but tasks already written and enqueued are kept.
                _event.emit("下载失败: ${e.message}")
            }
        }
    }

    /**
     * Keeps the name and the ViewModel so it can reach the private DAO and event flow, which a
     * nested class is allowed to access.
     */
    class CreatePlaylistAction(
        private val name: String,
        private val model: PlaylistViewModel,
    ) {
        suspend fun run() {
            val id = UUID.randomUUID().toString()
            // Only the id and name are given, so the other fields take PlaylistEntity defaults.
            model.playlistDao.insert(PlaylistEntity(id, name))
            model._event.emit("已创建歌单: $name")
        }
    }

    /**
     * Adds songs in list order, first writing any unknown song row and then linking the song at
     * the current end of the playlist. The first exception stops the loop, and songs already
     * linked stay in the playlist.
     */
    class AddSongsToPlaylistAction(
        private val songs: List<Song>,
        private val model: PlaylistViewModel,
        private val playlistId: String,
    ) {
        /** Returns false when adding failed, after its "添加失败" event. */
        suspend fun run(): Boolean {
            try {
                for (song in songs) {
                    if (model.songDao.getById(song.id) == null) {
                        model.songDao.insert(
                            SongEntity(
                                id = song.id, title = song.title, artist = song.artist,
                                album = song.album, duration = song.duration,
                                coverUrl = song.coverUrl ?: "", sourceId = song.sourceId,
                                platformId = song.platformId
                            )
                        )
                    }
                    // The count is read again for each song so positions follow one another. For
                    // example, three songs added to an empty playlist are linked at 0, 1 and 2.
                    model.playlistDao.insertCrossRef(PlaylistSongCrossRef(playlistId, song.id, model.playlistDao.getSongCount(playlistId)))
                }
                // 更新歌曲数量
                val current = model._songCounts.value.toMutableMap()
                current[playlistId] = model.playlistDao.getSongCount(playlistId)
                model._songCounts.value = current
                model._event.emit("已添加 ${songs.size} 首歌曲到歌单")
                return true
            } catch (e: Exception) {
                model._event.emit("添加失败: ${e.message}")
                return false
            }
        }
    }

    /**
     * Rebuilds the count map from scratch on each emission, making one DAO count call per
     * playlist, so ids of deleted playlists drop out of the map.
     */
    class SongCountCollector(private val model: PlaylistViewModel) : FlowCollector<List<PlaylistEntity>> {
        override suspend fun emit(value: List<PlaylistEntity>) {
            val counts = mutableMapOf<String, Int>()
            for (p in value) {
                counts[p.id] = model.playlistDao.getSongCount(p.id)
            }
            model._songCounts.value = counts
        }
    }

    /**
     * Passes each debounced query to searchPlaylists on the collecting coroutine.
     */
    class SearchQueryCollector(private val model: PlaylistViewModel) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            model.searchPlaylists(value)
        }
    }
}
