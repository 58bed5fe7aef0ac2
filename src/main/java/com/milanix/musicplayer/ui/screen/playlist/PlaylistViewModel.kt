package com.milanix.musicplayer.ui.screen.playlist

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.player.PlayerController
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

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
     * The upstream stays active for 5 s after the last subscriber leaves, so a short gap such as a
     * rotation does not restart the query.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = playlistDao.getAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * There is no replay or buffer. An event emitted while nothing collects is dropped, and emit
     * suspends until every active collector has taken it.
     */
    private val _event = MutableSharedFlow<String>()
    val event: SharedFlow<String> = _event.asSharedFlow()

    private val _selectedPlaylistId = MutableStateFlow<String?>(null)

    @OptIn(ExperimentalCoroutinesApi::class)
    val selectedPlaylistSongs: StateFlow<List<SongEntity>> = _selectedPlaylistId
        .flatMapLatest { id ->
            if (id == null) flowOf(emptyList())
            else playlistDao.getSongsForPlaylist(id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _songCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val songCounts: StateFlow<Map<String, Int>> = _songCounts.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Playlist>>(emptyList())
    val searchResults: StateFlow<List<Playlist>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _importingPlaylist = MutableStateFlow<String?>(null)
    val importingPlaylist: StateFlow<String?> = _importingPlaylist.asStateFlow()

    private val _availableSources = MutableStateFlow<List<IPluginSource>>(emptyList())
    val availableSources: StateFlow<List<IPluginSource>> = _availableSources.asStateFlow()

    private val _selectedSource = MutableStateFlow<IPluginSource?>(null)
    val selectedSource: StateFlow<IPluginSource?> = _selectedSource.asStateFlow()

    init {
        // Auto-update song counts when playlists change
        viewModelScope.launch {
            // All counts are recomputed on every playlist emission, with one getSongCount query
            // per playlist. Single add or remove calls patch just their own entry.
            playlists.collect { list ->
                val counts = mutableMapOf<String, Int>()
                for (p in list) {
                    counts[p.id] = playlistDao.getSongCount(p.id)
                }
                _songCounts.value = counts
            }
        }

        // Load available sources
        viewModelScope.launch {
            try {
                // This loads once at init; on failure the list stays empty for the life of this
                // ViewModel.
                _availableSources.value = pluginManager.getAllSources()
            } catch (e: Exception) {
                // ignore
            }
        }

        // Debounced search
        viewModelScope.launch {
            // This waits 500 ms after the last keystroke, so typing "abc" quickly runs one search
            // for "abc".
            _searchQuery
                .debounce(500L)
                .filter { it.isNotBlank() }
                .collect { query ->
                    searchPlaylists(query)
                }
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
        // Blank queries are filtered out before searching, so stale results must be cleared here.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
        }
    }

    fun selectSource(source: IPluginSource?) {
        _selectedSource.value = source
        // This searches at once, without the debounce. Re-setting the same query would not
        // re-trigger the StateFlow collector.
        if (_searchQuery.value.isNotBlank()) {
            viewModelScope.launch {
                searchPlaylists(_searchQuery.value)
            }
        }
    }

    private suspend fun searchPlaylists(keyword: String) {
        _isSearching.value = true
        try {
            val results = mutableListOf<Playlist>()
            // A selected source searches alone; otherwise every plugin is queried in turn, page 1
            // only.
            val sources = _selectedSource.value?.let { listOf(it) } ?: pluginManager.getAllSources()

            for (source in sources) {
                try {
                    val searchResult = source.search(keyword, 1, SearchType.SONG)
                    if (searchResult.songs.isNotEmpty()) {
                        // There is one entry per source that returned songs, and sources with no
                        // hits are left out. For plugin "a" and keyword "jay", the id is
                        // "search_a_jay".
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
            _event.emit("搜索失败: ${e.message}")
        } finally {
            _isSearching.value = false
        }
    }

    fun clearSearch() {
        _searchQuery.value = ""
        _searchResults.value = emptyList()
    }

    fun createPlaylist(name: String) {
        if (name.isBlank()) {
            viewModelScope.launch {
                _event.emit("请输入歌单名称")
            }
            return
        }
        viewModelScope.launch {
            // The name is stored as entered; only a blank name is rejected.
            playlistDao.insert(PlaylistEntity(id = UUID.randomUUID().toString(), name = name))
            _event.emit("已创建歌单: $name")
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
            // An unknown id ends silently, with no event.
            val playlist = playlistDao.getById(id) ?: return@launch
            playlistDao.update(playlist.copy(name = newName, updatedAt = System.currentTimeMillis()))
            _event.emit("已重命名为: $newName")
        }
    }

    fun deletePlaylist(id: String) {
        viewModelScope.launch {
            playlistDao.deleteById(id)
            _event.emit("已删除")
        }
    }

    fun openPlaylist(id: String) {
        _selectedPlaylistId.value = id
    }

    fun closePlaylist() {
        _selectedPlaylistId.value = null
    }

    fun addSongToPlaylist(playlistId: String, song: Song) {
        viewModelScope.launch {
            try {
                // Ensure song exists
                val existingSong = songDao.getById(song.id)
                // An existing song row is kept as is and is never overwritten with the incoming
                // fields.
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
                // Add to playlist
                playlistDao.insertCrossRef(PlaylistSongCrossRef(playlistId, song.id, 0))
                // Update song count
                val counts = _songCounts.value.toMutableMap()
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
            try {
                // This counts every song processed, with no check here for whether it was already
                // in the playlist. An exception midway leaves earlier songs inserted and skips the
                // count update.
                var addedCount = 0
                for (song in songs) {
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
                    // Add to playlist
                    playlistDao.insertCrossRef(PlaylistSongCrossRef(playlistId, song.id, 0))
                    addedCount++
                }
                // Update song count
                val counts = _songCounts.value.toMutableMap()
                counts[playlistId] = playlistDao.getSongCount(playlistId)
                _songCounts.value = counts
                _event.emit("已添加 $addedCount 首歌曲到歌单")
            } catch (e: Exception) {
                _event.emit("添加失败: ${e.message}")
            }
        }
    }

    fun importPlaylistToLocal(playlist: Playlist) {
        viewModelScope.launch {
            _importingPlaylist.value = playlist.id
            try {
                // Create local playlist
                val localPlaylistId = UUID.randomUUID().toString()
                playlistDao.insert(PlaylistEntity(localPlaylistId, playlist.name, playlist.coverUrl))

                // Add songs
                if (playlist.songs.isNotEmpty()) {
                    // addSongsToPlaylist starts its own coroutine and returns at once, so the
                    // import message and the reset of importingPlaylist happen before any song is
                    // written. Errors while adding songs emit their own "添加失败" event, not the
                    // import failure.
                    addSongsToPlaylist(localPlaylistId, playlist.songs)
                }

                _event.emit("已导入歌单: ${playlist.name}")
            } catch (e: Exception) {
                _event.emit("导入失败: ${e.message}")
            } finally {
                _importingPlaylist.value = null
            }
        }
    }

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

    fun playAllSongs(songs: List<SongEntity>) {
        if (songs.isEmpty()) {
            viewModelScope.launch {
                _event.emit("歌单为空")
            }
            return
        }
        viewModelScope.launch {
            playerController.setQueue(songs.map { it.toDomain() })
            playerController.play(songs.first().toDomain())
            _event.emit("开始播放 (${songs.size}首)")
        }
    }

    fun playSong(songs: List<SongEntity>, index: Int) {
        if (songs.isEmpty()) {
            viewModelScope.launch {
                _event.emit("歌单为空")
            }
            return
        }
        viewModelScope.launch {
            // The index must lie within songs; it is not range-checked here.
            playerController.setQueue(songs.map { it.toDomain() }, index)
            playerController.play(songs[index].toDomain())
        }
    }

    fun downloadAllSongs(songs: List<SongEntity>) {
        if (songs.isEmpty()) {
            viewModelScope.launch {
                _event.emit("歌单为空")
            }
            return
        }
        viewModelScope.launch {
            try {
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
                    // Any task already stored for this song id skips it, whatever that task's
                    // state.
                    if (existing != null) {
                        continue // Skip already downloaded
                    }

                    // Try to find matching song in download source
                    val songs = try {
                        selectedSource.search("${song.title} ${song.artist}", 1, SearchType.SONG).songs
                    } catch (_: Exception) {
                        emptyList()
                    }
                    // A match needs only the title or the artist to contain the local value. If
                    // nothing matches, the first result is used. remoteSong only decides whether a
                    // task is queued; the task itself is built from the local song.
                    val remoteSong = songs.find {
                        it.title.contains(song.title, ignoreCase = true) ||
                        it.artist.contains(song.artist, ignoreCase = true)
                    } ?: songs.firstOrNull()

                    if (remoteSong == null) continue

                    // Create download task
                    val task = DownloadTaskEntity(
                        id = UUID.randomUUID().toString(),
                        songId = song.id,
                        songTitle = song.title,
                        artist = song.artist,
                        coverUrl = song.coverUrl,
                        downloadUrl = "",
                        sourcePluginId = selectedSource.pluginId
                    )
                    downloadTaskDao.insert(task)
                    addedCount++
                }

                // The service starts only when at least one task was queued in this call.
                if (addedCount > 0) {
                    _event.emit("已添加 $addedCount 首歌曲到下载队列")
                    // Starting a foreground service this way requires API 26 or higher.
                    context.startForegroundService(
                        android.content.Intent(context, com.milanix.musicplayer.data.service.DownloadService::class.java).apply {
                            action = com.milanix.musicplayer.data.service.DownloadService.ACTION_START
                        }
                    )
                } else {
                    _event.emit("没有可下载的歌曲")
                }
            } catch (e: Exception) {
                _event.emit("下载失败: ${e.message}")
            }
        }
    }
}
