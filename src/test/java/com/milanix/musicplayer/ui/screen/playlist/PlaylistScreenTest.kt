/*
 * UI tests for the playlist tab. They cover creating, renaming and deleting playlists through
 * dialogs, adding search results to a playlist and playing it, and importing an online playlist.
 * Actions mostly go through clicks, and results are read back from the activity-scoped
 * PlaylistViewModel and the player controller's state. await steps Compose's clock one frame at a
 * time, waits for idle and sleeps between checks, with a 30 s limit, so coroutines and background
 * work can finish.
 */
package com.milanix.musicplayer.ui.screen.playlist

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.ui.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistScreenTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Media3 keeps session ids for the JVM: release this test's session so the next test's service can open one. */
    @After
    fun releaseSession() = TestBackend.service.onDestroy()

    /**
     * Fetched again on each access, so it always reflects the current activity's ViewModelStore.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[PlaylistViewModel::class.java]

    /**
     * isSelectable narrows the match to the navigation tab, since the same text can appear
     * elsewhere on screen.
     */
    private fun tab(title: String) = rule.onNode(hasText(title) and isSelectable()).performClick()

    /** Lets the app run (main looper, Compose clock for the snackbars, background work) until [done] holds. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The clock is advanced by hand so that time-based UI, such as snackbars, moves on
            // between checks.
            rule.mainClock.advanceTimeByFrame()
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    /**
     * With shown = false this waits for the text to disappear instead of appear.
     */
    private fun waitForText(text: String, shown: Boolean = true) =
        await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    @Test
    fun createRenameAndDeleteThroughTheDialogs() {
        tab("歌单")
        rule.onNodeWithContentDescription("新建歌单").performClick()
        // Confirming with an empty name leaves the dialog open and shows a prompt for a name.
        rule.onNodeWithText("确定").performClick()
        waitForText("请输入歌单名称")

        rule.onNodeWithContentDescription("新建歌单").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("晨跑")
        rule.onNodeWithText("确定").performClick()
        waitForText("晨跑")
        // A new playlist is listed with a count of zero songs.
        rule.onNodeWithText("0 首").assertExists()

        rule.onNodeWithContentDescription("重命名").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("夜跑")
        rule.onNodeWithText("确定").performClick()
        waitForText("夜跑")
        // Renaming replaces the old name rather than adding a second entry.
        waitForText("晨跑", shown = false)

        rule.onNodeWithContentDescription("删除").performClick()
        // The first click, matched by content description, opens the confirmation; this one,
        // matched by text, is the dialog's confirm button.
        rule.onNodeWithText("删除").performClick()
        waitForText("夜跑", shown = false)
    }

    @Test
    fun songsAddedFromSearchKeepTheirOrderAndCountThenRemoveAndPlayAll() {
        // Created through the ViewModel so that the search screen offers it as a target.
        viewModel.createPlaylist("通勤")
        // The expected songs come straight from the backend source and are deduplicated by id;
        // adding through the UI must give the same count and order.
        val found = runBlocking {
            rule.activity.pluginManager.getSource("backend_server")!!.search("林夏", 1).songs
        }.distinctBy { it.id }

        tab("搜索")
        rule.onNode(hasSetTextAction()).performTextInput("林夏")
        rule.onNodeWithContentDescription("搜索").performClick()
        waitForText("加入歌单")
        // A single add action is expected to put every result into the chosen playlist, so the
        // counts checked below can match found.size.
        rule.onNodeWithText("加入歌单").performClick()
        waitForText("通勤")
        rule.onNodeWithText("通勤").performClick()

        tab("歌单")
        waitForText("${found.size} 首")
        rule.onNodeWithText("通勤").performClick()
        await { viewModel.selectedPlaylistSongs.value.size == found.size }
        assertEquals(found.map { it.id }, viewModel.selectedPlaylistSongs.value.map { it.id })

        // Removing the first song means the play-all queue should equal found without its first
        // element.
        rule.onAllNodesWithContentDescription("移除")[0].performClick()
        await { viewModel.selectedPlaylistSongs.value.size == found.size - 1 }
        rule.onNodeWithContentDescription("播放全部").performClick()
        val player = rule.activity.playerController
        await { player.state.value.queue.isNotEmpty() }
        assertEquals(found.drop(1).map { it.id }, player.state.value.queue.map { it.id })

        rule.onNodeWithContentDescription("返回").performClick()
        // After going back, the list's count label shows one song fewer.
        waitForText("${found.size - 1} 首")
    }

    @Test
    fun importsAnOnlineResultAsALocalPlaylistWithItsSongs() {
        tab("歌单")
        rule.onNodeWithContentDescription("搜索在线歌单").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("林夏")
        // The query is debounced for 500 ms on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitForText("导入")
        // single() requires the search to return exactly one online playlist.
        val online = viewModel.searchResults.value.single()
        assertEquals("服务端: 林夏", online.name)

        rule.onNodeWithText("导入").performClick()
        // The import counts as finished only when the playlist exists and importingPlaylist is
        // back to null.
        await { viewModel.playlists.value.any { it.name == online.name } && viewModel.importingPlaylist.value == null }
        val local = viewModel.playlists.value.first { it.name == online.name }
        // The songs are stored by the time the import ends.
        assertEquals(online.songs.distinctBy { it.id }.size, viewModel.songCounts.value[local.id])

        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText(online.name).performClick()
        await { viewModel.selectedPlaylistSongs.value.isNotEmpty() }
        // Order is kept, and a song that appears twice online is stored once.
        assertEquals(online.songs.map { it.id }.distinct(), viewModel.selectedPlaylistSongs.value.map { it.id })
    }
}
