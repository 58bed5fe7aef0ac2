/*
 * Drives SearchViewModel directly, obtained from MainActivity's ViewModelProvider, and reads its
 * uiState. It checks that a blank keyword is ignored, the order of one full page of hits, that
 * loadMore and an empty search change nothing once no more pages are left, and paging across two
 * pages. Because the catalogue is smaller than a page, the paging case first fills the backend
 * source's built-in search cache with 40 hits.
 */
package com.milanix.musicplayer.viewmodel

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.data.remote.LocalMusicSearchService
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun releaseSession() = TestBackend.service.onDestroy()

    @Test
    fun blankKeywordDoesNothingAndLoadMoreAppendsPagesWhileASourceHasMore() {
        // The view model is scoped to the running activity, so its coroutines resume on that
        // activity's main looper.
        val vm = ViewModelProvider(rule.activity)[SearchViewModel::class.java]
        // waitForIdle runs the main looper, where the view model's coroutines resume.
        fun settle() = rule.waitUntil(15_000) { rule.waitForIdle(); !vm.uiState.value.isLoading }
        vm.search("  ")
        // A whitespace-only keyword is not stored and starts no loading.
        assertEquals("", vm.uiState.value.keyword)
        assertFalse(vm.uiState.value.isLoading)

        vm.search("林夏")
        settle()
        val shown = vm.uiState.value
        // Page 1 holds every hit, platforms in sort order, the Live version after the original.
        assertEquals(
            listOf("QQ音乐", "QQ音乐", "QQ音乐", "网易云", "网易云", "酷我音乐", "酷我音乐", "酷我音乐", "酷狗音乐"),
            shown.songs.map { it.platformId.substringBefore(':') }
        )
        assertEquals(listOf("星河漫步", "晚风信笺", "星河漫步 (Live)"), shown.songs.take(3).map { it.title })
        // All nine hits fit on page 1, so there is no next page.
        assertFalse(shown.hasMore)
        vm.loadMore()
        vm.search("")
        // After the no-op calls, the state must still hold the same songs, keyword 林夏, page 1 and
        // no loading.
        assertEquals(listOf(shown.songs, "林夏", 1, false), vm.uiState.value.let { listOf(it.songs, it.keyword, it.page, it.isLoading) })

        // The catalogue is smaller than a page: 40 platform hits are put in the built-in search's cache.
        val backend = runBlocking { rule.activity.pluginManager.getSource("backend_server") }!!
        // Reads the source's localSearchService field reflectively. The entry added next is keyed
        // by the keyword together with all, the choice this search uses.
        val local = backend.javaClass.getDeclaredField("localSearchService").apply { isAccessible = true }.get(backend)
        (local as LocalMusicSearchService).searchCache["翻页|all"] = List(40) { Song("p$it", "翻页 $it", "a", platformId = "QQ音乐:$it") }
        vm.search("翻页")
        settle()
        // Page 1 holds 30 of the 40 cached hits, so hasMore is true.
        assertEquals(listOf(30, true), vm.uiState.value.let { listOf(it.songs.size, it.hasMore) })
        vm.loadMore()
        settle()
        // The second page appends the remaining 10 in order, which gives titles 0 to 39.
        assertEquals(List(40) { "翻页 $it" }, vm.uiState.value.songs.map { it.title })
        // After the second page, page is 2 and hasMore is false, since all 40 hits have been
        // shown.
        assertEquals(listOf(2, false), vm.uiState.value.let { listOf(it.page, it.hasMore) })
    }
}
