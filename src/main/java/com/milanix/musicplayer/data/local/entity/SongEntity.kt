package com.milanix.musicplayer.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.milanix.musicplayer.domain.model.Song

/**
 * 歌单中保存的歌曲；filePath 为空表示没有本地文件。
 */
@Entity(tableName = "songs")
data class SongEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val duration: Long = 0L,
    val coverUrl: String = "",
    val sourceId: String = "",
    val platformId: String = "",
    val filePath: String? = null,
) {
    /**
     * Copies all nine columns; any other Song parameters take their declared defaults, so data not
     * kept in this row does not survive a reload.
     */
    fun toDomain(): Song = Song(
        id = id,
        title = title,
        artist = artist,
        album = album,
        duration = duration,
        coverUrl = coverUrl,
        sourceId = sourceId,
        platformId = platformId,
        filePath = filePath
    )
}
