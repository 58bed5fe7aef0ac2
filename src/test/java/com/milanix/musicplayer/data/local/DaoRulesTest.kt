/*
 * Checks DAO query rules against the app's own database under Robolectric: playlist order and
 * membership, history order and limit, download updates scoped to one task, and plugin rows
 * replaced by id. Each test gets a database from AppModule.provideDatabase and closes it
 * afterwards. Assertions compare ids, counts and whole entities read back through the same DAOs.
 */
package com.milanix.musicplayer.data.local

import androidx.test.core.app.ApplicationProvider
import com.milanix.musicplayer.data.local.entity.DownloadTaskEntity
import com.milanix.musicplayer.data.local.entity.PlayHistoryEntity
import com.milanix.musicplayer.data.local.entity.PlaylistEntity
import com.milanix.musicplayer.data.local.entity.PlaylistSongCrossRef
import com.milanix.musicplayer.data.local.entity.PluginEntity
import com.milanix.musicplayer.data.local.entity.SongEntity
import com.milanix.musicplayer.di.AppModule
import com.milanix.musicplayer.domain.model.Song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoRulesTest {
    /**
     * JUnit makes a new instance for every test, so each test builds and closes its own database
     * handle.
     */
    private val db = AppModule.provideDatabase(ApplicationProvider.getApplicationContext())

    @After
    fun close() = db.close()

    @Test
    fun playlistSongsFollowSortOrderCountsAndFavouriteMembership() = runBlocking {
        val dao = db.playlistDao()
        dao.insert(PlaylistEntity("my_favorite", "fav"))
        // Callers append at the end (sortOrder = current count); all in the same millisecond.
        listOf("c", "a", "b").forEach {
            db.songDao().insert(SongEntity(it, "t$it", "x"))
            // sortOrder is the count before the insert, giving c 0, a 1, b 2, and every row has
            // the same last value 5L. The expected order c, a, b is not id order and cannot come
            // from time, so only sortOrder can produce it.
            dao.insertCrossRef(PlaylistSongCrossRef("my_favorite", it, dao.getSongCount("my_favorite"), 5L))
        }
        dao.insertCrossRef(PlaylistSongCrossRef("my_favorite", "c", 9, 6L)) // already in: keeps its place
        assertEquals(listOf("c", "a", "b"), dao.getSongsForPlaylist("my_favorite").first().map { it.id })
        // The count staying at 3 shows that the duplicate insert added no second row either.
        assertEquals(3, dao.getSongCount("my_favorite"))

        // Membership comes back as an Int: 1 while the pair exists and 0 after removal.
        assertEquals(1, dao.isSongInPlaylist("my_favorite", "a"))
        dao.removeSong("my_favorite", "a")
        assertEquals(0, dao.isSongInPlaylist("my_favorite", "a"))
        // Removing a from the middle leaves c and b in their relative order.
        assertEquals(listOf("c", "b"), dao.getSongsForPlaylist("my_favorite").first().map { it.id })

        // Deleting the playlist takes its song links with it, so the count becomes 0, while song
        // row c remains.
        dao.deleteById("my_favorite")
        assertNull(dao.getById("my_favorite"))
        assertEquals(0, dao.getSongCount("my_favorite"))
        assertNotNull(db.songDao().getById("c"))
    }

    @Test
    fun historyIsNewestFirstWithinTheLimitAndKeepsEveryPlay() = runBlocking {
        val dao = db.playHistoryDao()
        // Rows are inserted out of time order (1000, 3000, 2000), so getRecent must sort by
        // playTime descending rather than by insertion order.
        dao.insert(PlayHistoryEntity("h1", "s1", "t", "x", playTime = 1000))
        dao.insert(PlayHistoryEntity("h2", "s2", "t", "x", playTime = 3000))
        dao.insert(PlayHistoryEntity("h3", "s3", "t", "x", playTime = 2000))
        // saveHistory adds a fourth row for s1 that is expected first, so it is the newest. The
        // older h1 row for s1 falls outside the limit of 3.
        dao.saveHistory(Song("s1", "t", "x"))
        assertEquals(listOf("s1", "s2", "s3"), dao.getRecent(3).first().map { it.songId })
        // All four rows exist, so a repeat play of s1 adds a row instead of replacing h1.
        assertEquals(4, dao.getRecent(100).first().size)
    }

    @Test
    fun downloadStatusAndProgressChangeOnlyTheirTask() = runBlocking {
        val dao = db.downloadTaskDao()
        val other = DownloadTaskEntity("d2", "s2", "t", "x", quality = "320k", targetPath = "/b", createTime = 2)
        dao.insert(DownloadTaskEntity("d1", "s1", "t", "x", quality = "flac", targetPath = "/a", createTime = 1))
        dao.insert(other)
        dao.updateStatus("d1", "DOWNLOADING")
        dao.updateProgress("d1", 0.5f, 50L, 100L)
        val task = dao.getBySongId("s1")!!
        // Only d1 changed; its status and the three progress values are read back together.
        assertEquals(listOf<Any>("DOWNLOADING", 0.5f, 50L, 100L), listOf(task.status, task.progress, task.downloadedBytes, task.totalBytes))
        // Entity equality shows that d2 was left untouched by the updates to d1.
        assertEquals(other, dao.getById("d2"))
        // getAll lists d2 (createTime 2) before d1 (createTime 1), so the newest comes first.
        assertEquals(listOf("d2", "d1"), dao.getAll().first().map { it.id })
    }

    @Test
    fun pluginReinstallReplacesTheRowUnderItsId() = runBlocking {
        val dao = db.pluginDao()
        dao.insert(PluginEntity("lx_a", "A", version = "1", type = "LX_MUSIC", filePath = "/a.js"))
        // Disabling goes through update on a copy of the stored row, which takes the plugin out of
        // the enabled list.
        dao.update(dao.getById("lx_a")!!.copy(enabled = false))
        assertEquals(0, dao.getEnabledList().size)
        // Inserting under the same id replaces the row. One row remains, with version 2, and it is
        // enabled again because the new entity takes its default enabled value.
        dao.insert(PluginEntity("lx_a", "A", version = "2", type = "LX_MUSIC", filePath = "/a.js"))
        assertEquals(listOf("2"), dao.getAll().first().map { it.version })
        assertEquals(listOf("lx_a"), dao.getEnabled().first().map { it.id })
    }
}
