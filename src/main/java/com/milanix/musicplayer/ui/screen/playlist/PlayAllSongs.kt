package com.milanix.musicplayer.ui.screen.playlist

import androidx.lifecycle.viewModelScope
import com.milanix.musicplayer.data.local.entity.SongEntity
import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.launch

internal fun PlaylistViewModel.playAllSongs(songs: List<SongEntity>) {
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
            playerController.playList(songList, 0, quality)
            _event.emit("正在播放 ${songList.size} 首歌曲")
        } catch (e: Exception) {
            _event.emit("播放失败: ${e.message}")
        }
    }
}
