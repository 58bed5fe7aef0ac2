package com.milanix.musicplayer.ui.screen.playlist

import com.milanix.musicplayer.data.local.entity.PlaylistSongCrossRef
import com.milanix.musicplayer.data.local.entity.SongEntity
import com.milanix.musicplayer.domain.model.Song

    class AddSongsToPlaylistLambda(
        private val songs: List<Song>,
        private val model: PlaylistViewModel,
        private val playlistId: String,
    ) {
        suspend fun invokeSuspend() {
            try {
                for (song in songs) {
                    // Store the song row only when none exists yet, so songs already saved keep
                    // their stored fields.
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
                    model.playlistDao.insertCrossRef(PlaylistSongCrossRef(playlistId, song.id, 0))
                }
                // 更新歌曲数量
                val current = model._songCounts.value.toMutableMap()
                // Re-read from the database rather than adding songs.size, so the map matches what
                // is stored.
                current[playlistId] = model.playlistDao.getSongCount(playlistId)
                model._songCounts.value = current
                model._event.emit("已添加 ${songs.size} 首歌曲到歌单")
            } catch (e: Exception) {
                // An exception midway leaves earlier songs added, and the count map is not
                // refreshed.
                model._event.emit("添加失败: ${e.message}")
            }
        }
    }
