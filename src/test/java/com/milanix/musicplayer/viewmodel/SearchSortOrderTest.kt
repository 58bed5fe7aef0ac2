/*
 * Checks the two ranking functions in SearchViewModel's file, platformSortOrder and
 * versionSortOrder, by calling them through reflection on Song values built here.
 */
package com.milanix.musicplayer.viewmodel

import com.milanix.musicplayer.domain.model.Song
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchSortOrderTest {
    @Test
    fun sortOrderRanksPlatformByIdPrefixOrServerSourceAndVersionByTitle() {
        val rules = Class.forName("com.milanix.musicplayer.viewmodel.SearchViewModelKt")
        // Looks the function up by name with a single Song parameter, forces access and invokes it
        // statically with a null receiver.
        fun rank(rule: String, song: Song) =
            rules.getDeclaredMethod(rule, Song::class.java).apply { isAccessible = true }.invoke(null, song) as Int
        fun song(platformId: String, title: String = "t", source: String? = null) =
            Song("id", title, "a", platformId = platformId, extra = source?.let { mapOf("server_source" to it) } ?: emptyMap())

        // A known platform prefix before the colon gives 0 to 4 and any other prefix gives 9. A
        // bare id such as 1001 is ranked by its server_source instead: qq gives 0, netease gives
        // 1, and no source gives 9.
        assertEquals(
            listOf(0, 1, 2, 3, 4, 9, 9, 0, 1),
            listOf("QQ音乐:1", "网易云:1", "酷我音乐:1", "酷狗音乐:1", "咪咕音乐:1", "汽水音乐:qq1", "1001")
                .map { rank("platformSortOrder", song(it)) } +
                listOf("qq", "netease").map { rank("platformSortOrder", song("1001", source = it)) }
        )
        // A title with (Live) ranks the same as Live Remix (2), after the plain original at 0.
        assertEquals(
            listOf(0, 2, 2, 3, 4, 5, 6),
            listOf("星河漫步", "星河漫步 (Live)", "Live Remix", "夏日派对 DJ版", "My Cover", "伴奏", "Demo")
                .map { rank("versionSortOrder", song("x", title = it)) }
        )
    }
}
