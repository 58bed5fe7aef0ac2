package com.milanix.musicplayer.ui.screen.playlist

import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import java.util.UUID

    class CreatePlaylistLambda(
        private val name: String,
        private val model: PlaylistViewModel,
    ) {
        suspend fun invokeSuspend() {
            // A random UUID is the id, so playlists with equal names stay distinct.
            val id = UUID.randomUUID().toString()
            model.playlistDao.insert(PlaylistEntity(id, name))
            model._event.emit("已创建歌单: $name")
        }
    }
