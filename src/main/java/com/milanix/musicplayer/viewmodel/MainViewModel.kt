/*
 * Connects the player to the UI and keeps a favorites playlist in a Room-style store. Playback
 * state comes straight from PlayerController. A collector started in init turns each new current
 * song into a liked flag by querying the favorite playlist. toggleFavorite first makes sure the
 * playlist and song rows exist, then adds or removes the cross-ref. It updates the same flag and
 * emits a short message for the UI.
 */
package com.milanix.musicplayer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.milanix.musicplayer.data.local.dao.PlayHistoryDao
import com.milanix.musicplayer.data.local.dao.PlaylistDao
import com.milanix.musicplayer.data.local.dao.SongDao
import com.milanix.musicplayer.data.local.entity.PlayHistoryEntity
import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import com.milanix.musicplayer.data.local.entity.PlaylistSongCrossRef
import com.milanix.musicplayer.data.local.entity.SongEntity
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.player.PlaybackState
import com.milanix.musicplayer.player.PlayerController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 默认歌单（我的收藏）使用的固定 ID */
private const val FAVORITE_PLAYLIST_ID = "my_favorite"

@HiltViewModel
class MainViewModel @Inject constructor(
    private val playerController: PlayerController,
    private val playlistDao: PlaylistDao,
    private val songDao: SongDao,
    private val playHistoryDao: PlayHistoryDao
) : ViewModel() {

    val playbackState: StateFlow<PlaybackState> = playerController.state

    /**
     * Only the 100 most recent history entries are exposed, as a Flow the DAO re-emits.
     */
    val playHistory: Flow<List<PlayHistoryEntity>> = playHistoryDao.getRecent(100)

    /**
     * Holds the liked state of the current song only. It is written by the init collector and by
     * toggleFavorite.
     */
    private val _isLiked = MutableStateFlow(false)
    val isLiked: StateFlow<Boolean> = _isLiked.asStateFlow()

    /**
     * Has no replay and no buffer, so a message emitted while nothing collects is dropped.
     */
    private val _event = MutableSharedFlow<String>()
    val event = _event.asSharedFlow()

    /**
     * The song id that _isLiked currently describes. toggleFavorite compares against it so that
     * toggling a different song leaves the flag alone.
     */
    private var lastCheckedSongId: String? = null

    init {
        // Refresh the liked state only when the current song changes
        viewModelScope.launch {
            playbackState
                .collect { state ->
                    val songId = state.currentSong?.id
                    // Repeated states for the same song skip the DAO query, so progress-only
                    // updates cost nothing.
                    if (songId != null && songId != lastCheckedSongId) {
                        lastCheckedSongId = songId
                        val isLiked = playlistDao.isSongInPlaylist(FAVORITE_PLAYLIST_ID, songId)
                        // isSongInPlaylist returns a count, and any positive count means liked.
                        _isLiked.value = isLiked > 0
                    } else if (songId == null) {
                        // With no current song, the flag clears without a query, and the next
                        // song is looked up even when it is the one last checked.
                        lastCheckedSongId = null
                        _isLiked.value = false
                    }
                }
        }
    }

    /**
     * These calls pass straight through to the player controller with no extra logic.
     */
    fun skipToNext() = playerController.skipToNext()
    fun skipToPrevious() = playerController.skipToPrevious()
    fun toggleRepeatMode() = playerController.toggleRepeatMode()
    fun removeFromQueue(index: Int) = playerController.removeFromQueue(index)
    fun playAtIndex(index: Int) = playerController.playAtIndex(index)
    fun clearQueue() = playerController.clearQueue()

    fun playFromHistory(entity: PlayHistoryEntity) {
        viewModelScope.launch {
            // Rebuilds a playable Song from the fields stored in the history row.
            val song = Song(
                id = entity.songId, title = entity.songTitle, artist = entity.songArtist,
                album = entity.songAlbum, duration = entity.duration, coverUrl = entity.songCoverUrl,
                sourceId = entity.sourceId, platformId = entity.platformId
            )
            playerController.play(song)
        }
    }

    fun toggleFavorite(song: Song) {
        viewModelScope.launch {
            // The favorite playlist must exist before a cross-ref or its updateTime can be written.
            ensureFavoritePlaylist()
            // The song row must exist for the cross-ref. An existing row is never overwritten,
            // except that a missing filePath is filled in.
            val existing = songDao.getById(song.id)
            if (existing == null) {
                songDao.insert(SongEntity(
                    id = song.id, title = song.title, artist = song.artist, album = song.album,
                    duration = song.duration, coverUrl = song.coverUrl,
                    sourceId = song.sourceId, platformId = song.platformId,
                    filePath = song.filePath
                ))
            } else if (song.filePath != null && existing.filePath == null) {
                songDao.update(existing.copy(filePath = song.filePath))
            }
            val isInFav = playlistDao.isSongInPlaylist(FAVORITE_PLAYLIST_ID, song.id)
            // Whether to add or remove depends on the stored membership, not on _isLiked, so
            // toggling a song that is not playing still works.
            if (isInFav > 0) {
                playlistDao.removeSong(FAVORITE_PLAYLIST_ID, song.id)
                if (lastCheckedSongId == song.id) _isLiked.value = false
                _event.emit("已取消喜欢")
            } else {
                // The new song goes at the end. With three songs already in the playlist, it gets
                // sortOrder 3.
                val sortOrder = playlistDao.getSongCount(FAVORITE_PLAYLIST_ID)
                playlistDao.insertCrossRef(PlaylistSongCrossRef(FAVORITE_PLAYLIST_ID, song.id, sortOrder, System.currentTimeMillis()))
                // Only adding a song bumps updateTime; removing one leaves it unchanged.
                val playlist = playlistDao.getById(FAVORITE_PLAYLIST_ID)
                if (playlist != null) {
                    playlistDao.update(playlist.copy(updateTime = System.currentTimeMillis()))
                }
                if (lastCheckedSongId == song.id) _isLiked.value = true
                _event.emit("已添加到喜欢")
            }
        }
    }

    /**
     * Creates the favorite playlist once under its fixed id, checking first so that later calls
     * add nothing.
     */
    private suspend fun ensureFavoritePlaylist() {
        if (playlistDao.getById(FAVORITE_PLAYLIST_ID) == null) {
            playlistDao.insert(PlaylistEntity(
                id = FAVORITE_PLAYLIST_ID, name = "我的喜欢", description = "收藏的歌曲"
            ))
        }
    }
}
