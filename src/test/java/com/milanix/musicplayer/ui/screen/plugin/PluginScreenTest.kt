/*
 * Tests plugin installation and source routing. An LX script is installed from a backend URL
 * through the plugin tab, then its source is checked for play URLs and lyrics. Backend songs take
 * plugin URLs while the plugin is enabled and backend URLs once it is disabled or uninstalled.
 * Other tests cover bulk installs from files and from a JSON list, and a parser case with null
 * fields. waitFor pushes the main looper 30 s ahead on every poll, and await runs suspend calls on
 * a pool thread while that polling continues.
 */
package com.milanix.musicplayer.ui.screen.plugin

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.data.plugin.protocol.ForceSearchHelper
import com.milanix.musicplayer.domain.model.LyricLine
import com.milanix.musicplayer.domain.model.MusicQuality
import com.milanix.musicplayer.domain.model.PluginType
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.ui.MainActivity
import com.milanix.musicplayer.viewmodel.PluginViewModel
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginScreenTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun releaseSession() = TestBackend.service.onDestroy()

    private val base = TestBackend.baseUrl

    /** Waits with the main clock run ahead: JsEngine's WebView runs no JS here, so each call ends at its timeout. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        condition()
    }

    /** Runs block off the main thread, which JsEngine needs free. */
    private fun <T> await(block: suspend () -> T): T =
        CompletableFuture.supplyAsync { runBlocking { block() } }.also { f -> waitFor { f.isDone } }.get()

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clickable nodes whose content description is the empty string.
     */
    private val iconButton = hasContentDescription("") and hasClickAction()
    /**
     * Restricts iconButton to buttons that have a sibling showing the plugin's name, which are
     * that plugin's card buttons.
     */
    private fun cardButtons(name: String) = rule.onAllNodes(iconButton and hasAnySibling(hasText(name)))
    /**
     * Takes the last clickable node inside a dialog as the confirm button.
     */
    private fun confirmDialog() = rule.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction()).onLast().performClick()

    @Test
    fun installFromUrlServesLxUrlsAndLyricsUntilDisabledOrUninstalled() {
        val pm = rule.activity.pluginManager
        rule.onNode(hasText("插件") and isSelectable()).performClick()
        // The last such icon button on the tab opens the dialog with the URL field.
        rule.onAllNodes(iconButton).onLast().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("$base/plugins/lx-stub.js")
        confirmDialog()
        waitFor { shown("本地测试音源") }
        rule.onNodeWithText("LX_MUSIC · v1.0.0 · stubs").assertIsDisplayed()

        // single() requires exactly one installed plugin at this point.
        val plugin = runBlocking { pm.allPlugins.first() }.single()
        // Goes through await because, as the await helper notes, JsEngine needs the main thread
        // free.
        val lx = await { pm.getSource(plugin.id) }!!
        val song = Song("kw_8800103", "Paper Lanterns", "The Quiet Hours", platformId = "kw:8800103")
        assertEquals("https://127.0.0.1/media/audio/1003/320k.wav", runBlocking { lx.getPlayUrl(song, MusicQuality.HIGH) }?.url)
        assertEquals(
            listOf(LyricLine(0, "Paper Lanterns - The Quiet Hours", ""), LyricLine(500, "Paper lanterns on the water", "水面上的纸灯笼")),
            runBlocking { lx.getLyric(song) }.take(2)
        )
        // A song that carries the source's own id finds the plugin that served it.
        assertSame(lx, runBlocking { pm.getSource(lx.pluginId) })

        // Backend songs take their play URL from the LX plugin while it is enabled, else from the backend.
        val backendSong = Song("srv_1001", "星河漫步", "林夏", sourceId = "backend_server", platformId = "1001",
            extra = mapOf("server_source" to "kuwo"))
        // The source is looked up again on every call, so each enable, disable or uninstall shows
        // up in the next result.
        val backendUrl = { runBlocking { pm.getSource(backendSong.sourceId)!!.getPlayUrl(backendSong, MusicQuality.LOSSLESS) }?.url }
        assertEquals("https://127.0.0.1/media/audio/1001/flac.wav", backendUrl())

        // Switching the toggle off disables the plugin.
        rule.onNode(isToggleable()).performClick()
        waitFor { rule.onAllNodes(isOff()).fetchSemanticsNodes().isNotEmpty() }
        // A disabled plugin is no longer returned as a source.
        assertNull(runBlocking { pm.getSource(plugin.id) })
        assertEquals("$base/media/audio/1001/flac.wav", backendUrl())

        rule.onNode(isToggleable()).performClick()
        // Re-enabling is seen to take effect once the backend song's URL again begins with https,
        // as the plugin's URLs do.
        waitFor { rule.onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() && backendUrl()!!.startsWith("https://") }

        // The last button on the card is the uninstall action, which opens the confirmation
        // checked next.
        cardButtons("本地测试音源").onLast().performClick()
        rule.onNodeWithText("确定要卸载「本地测试音源」吗？").assertExists()
        confirmDialog()
        waitFor { !shown("本地测试音源") }
        // Uninstalling also deletes the script file.
        assertFalse(File(plugin.filePath).exists())
        assertNull(runBlocking { pm.getSource(plugin.id) })
        assertEquals("$base/media/audio/1001/flac.wav", backendUrl())
    }

    @Test
    fun installsFromFilesAndEachScriptOfAJsonList() {
        val pm = rule.activity.pluginManager
        val vm = ViewModelProvider(rule.activity)[PluginViewModel::class.java]
        val events = mutableListOf<String>()
        rule.activity.lifecycleScope.launch { vm.event.collect { events += it } }
        rule.onNode(hasText("插件") and isSelectable()).performClick()

        // The script is copied into the cache so it can be installed from a file path. The second
        // path does not exist, and the event reports 1 plugin installed.
        val file = File(rule.activity.cacheDir, "lx-stub.js").apply { writeText(URL("$base/plugins/lx-stub.js").readText()) }
        vm.installFromFiles(listOf(file.path, File(rule.activity.cacheDir, "missing.js").path))
        waitFor { events.isNotEmpty() }
        assertEquals("已安装 1 个插件", events.last())
        rule.onNodeWithText("本地测试音源").assertIsDisplayed()
        // No source URL, so no update button: only delete.
        cardButtons("本地测试音源").assertCountEquals(1)

        vm.installFromUrl("$base/plugins/plugins.json")
        waitFor { events.size == 2 }
        // The JSON list installs 4 scripts. The check below compares name-type pairs as a set, so
        // order and any repeats do not count.
        assertEquals("已安装 4 个插件", events.last())
        assertEquals(
            setOf("本地测试音源" to PluginType.LX_MUSIC, "StubFree" to PluginType.MUSIC_FREE,
                "StubLkun" to PluginType.LKUN, "StubGeneric" to PluginType.GENERIC),
            runBlocking { pm.allPlugins.first() }.map { it.name to it.type }.toSet()
        )
    }

    @Test
    fun searchResultsKeepSongsWhoseFieldsAreNull() {
        // Null fields do not drop the song, and its id gets the source prefix: with id 7 and
        // source mf_stub it becomes mf_stub_7. A null isEnd gives hasMore false.
        val result = ForceSearchHelper.parseGenericSearchResult(
            """{"data": [{"id": "7", "title": "Paper Lanterns", "artist": null, "album": null, "artwork": null}], "isEnd": null}""",
            "mf_stub", Gson()
        )
        assertEquals(listOf("mf_stub_7" to "Paper Lanterns"), result.songs.map { it.id to it.title })
        assertFalse(result.hasMore)
    }
}
