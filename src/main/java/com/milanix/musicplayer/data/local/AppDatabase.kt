/*
 * Room database over six tables: songs, playlists with their song links, play history, download
 * tasks and plugins. Room generates this class and each DAO accessor, and with the version fixed
 * at 1, any change to an entity's columns needs a version bump and a matching migration.
 */
package com.milanix.musicplayer.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.milanix.musicplayer.data.local.dao.DownloadTaskDao
import com.milanix.musicplayer.data.local.dao.PlayHistoryDao
import com.milanix.musicplayer.data.local.dao.PlaylistDao
import com.milanix.musicplayer.data.local.dao.PluginDao
import com.milanix.musicplayer.data.local.dao.SongDao
import com.milanix.musicplayer.data.local.entity.DownloadTaskEntity
import com.milanix.musicplayer.data.local.entity.PlayHistoryEntity
import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import com.milanix.musicplayer.data.local.entity.PlaylistSongCrossRef
import com.milanix.musicplayer.data.local.entity.PluginEntity
import com.milanix.musicplayer.data.local.entity.SongEntity

@Database(
    entities = [
        SongEntity::class,
        PlaylistEntity::class,
        PlaylistSongCrossRef::class,
        PlayHistoryEntity::class,
        DownloadTaskEntity::class,
        PluginEntity::class,
    ],
    version = 1,
    exportSchema = false
)
/**
 * Abstract because Room generates the implementation at build time; an instance comes from Room's
 * builder, not from a constructor call.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun playHistoryDao(): PlayHistoryDao
    abstract fun downloadTaskDao(): DownloadTaskDao
    abstract fun pluginDao(): PluginDao
}
