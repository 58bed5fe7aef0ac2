/*
 * Drives downloads end to end. Songs found through SearchViewModel are queued as WorkManager work,
 * and the test meets each queued item's constraint by hand so the worker runs on the synchronous
 * executor. Results are checked through the download tab's labels and the files written to a
 * TemporaryFolder. The test WorkManager must be initialised with the app's worker factory before
 * the activity rule starts. The app records pausing, and the replacing done by start-now, as
 * CANCELLED work, and the tests count those states directly.
 */
package com.milanix.musicplayer.download

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.milanix.musicplayer.MusicPlayerApp
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.ui.MainActivity
import com.milanix.musicplayer.viewmodel.SearchViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The download tab is the start screen, so its lists and buttons are on screen throughout. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Runs at construction, before the rules launch the activity, so the app finds the test
     * WorkManager already installed rather than creating its own.
     */
    init {
        TestBackend.start()
        val app = ApplicationProvider.getApplicationContext<MusicPlayerApp>()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor(SynchronousExecutor()).build()
        )
    }

    @get:Rule val folder = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Releases the media session, whose id must stay unique for the next test's service. */
    @After
    fun releaseService() = TestBackend.service.onDestroy()

    /**
     * A getter, so every use looks the instance up again for the current activity.
     */
    private val work get() = WorkManager.getInstance(rule.activity)

    /**
     * Blocks on the returned future, so callers get a plain list of the work currently in that
     * state.
     */
    private fun works(state: WorkInfo.State) = work.getWorkInfos(WorkQuery.fromStates(state)).get()

    private fun setFolder(cover: Boolean) = runBlocking {
        rule.activity.downloadSettingsManager.setDownloadPath(folder.root.path)
        rule.activity.downloadSettingsManager.setDownloadCover(cover)
    }

    /**
     * The activity-scoped SearchViewModel, fetched again on each access.
     */
    private val search get() = ViewModelProvider(rule.activity)[SearchViewModel::class.java]

    /** The first result of the combined search (the app's sources over the stand-ins). */
    private fun find(keyword: String): Song {
        search.search(keyword)
        // Search goes over the network, so this polls for up to 15 s before taking the first song.
        rule.waitUntil(15_000) { search.uiState.value.songs.isNotEmpty() }
        return search.uiState.value.songs.first()
    }

    private fun queue(song: Song): Song {
        // The count is taken first so that the wait only passes once a new item is enqueued: with
        // 0 queued before, it waits until there is 1.
        val queued = works(WorkInfo.State.ENQUEUED).size
        search.downloadSong(song)
        rule.waitUntil(5_000) { works(WorkInfo.State.ENQUEUED).size > queued }
        return song
    }

    /** Meets the network constraint of the queued work, so the worker runs. */
    private fun runQueued() =
        works(WorkInfo.State.ENQUEUED).forEach { WorkManagerTestInitHelper.getTestDriver(rule.activity)!!.setAllConstraintsMet(it.id) }

    /**
     * runCatching turns a failed assertExists into false, so waitUntil keeps polling rather than
     * throwing on the first miss.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        runCatching { rule.onNodeWithText(text, substring).assertExists() }.isSuccess
    }

    @Test
    fun queuedSongIsWrittenWithItsCoverAndCompletes() {
        setFolder(cover = true)
        val song = queue(find("山海之间"))
        waitForText("下载中 (1)")
        runQueued()
        rule.waitUntil(15_000) { works(WorkInfo.State.SUCCEEDED).size == 1 }
        waitForText("已完成 (1)")
        waitForText("下载中 (0)")

        // Sorting on a Boolean puts false first, so any jpg or png comes before the audio:
        // files[0] is the cover and files[1] is the audio.
        val files = folder.root.listFiles()!!.sortedBy { it.extension != "jpg" && it.extension != "png" }
        // Cover and audio share one base name, built as artist, a dash and then the title.
        assertEquals(listOf("${song.artist} - ${song.title}"), files.map { it.nameWithoutExtension }.distinct())
        assertEquals(2, files.size)
        // the cover (PNG or JPEG bytes) and the audio (the catalogue's WAV)
        assertTrue(files[0].readBytes().let { it[1] == 'P'.code.toByte() || it[0] == 0xFF.toByte() })
        // A WAV file starts with the four ASCII bytes RIFF.
        assertEquals("RIFF", String(files[1].readBytes().copyOf(4)))
    }

    @Test
    fun failedUrlMarksTaskFailedAndRetryCompletesIt() {
        setFolder(cover = false)
        val api = rule.activity.apiConfig
        // Points the API at loopback port 1, where the URL request fails. The finally block
        // restores the backend even if a wait times out, so the retry and later tests reach it.
        runBlocking { api.setBaseUrl("http://127.0.0.1:1") }
        try {
            // The song is built directly with the backend source and platform ids rather than
            // found by search.
            queue(Song("srv_1002", "晚风信笺", "林夏", sourceId = "backend_server", platformId = "1002"))
            runQueued()
            rule.waitUntil(15_000) { works(WorkInfo.State.FAILED).size == 1 }
            waitForText("· 失败", substring = true)
        } finally {
            runBlocking { api.setBaseUrl(TestBackend.baseUrl) }
        }
        // Retry puts the failed task back as a single ENQUEUED work item, which runQueued then
        // releases.
        rule.onNodeWithContentDescription("重试").performClick()
        rule.waitUntil(5_000) { works(WorkInfo.State.ENQUEUED).size == 1 }
        runQueued()
        waitForText("已完成 (1)")
        waitForText("下载中 (0)")
        // cover download is off: only the audio file
        assertEquals(listOf("林夏 - 晚风信笺.wav"), folder.root.list()!!.toList())
    }

    @Test
    fun pauseResumeAndStartNow() {
        setFolder(cover = false)
        queue(find("Neon Rain"))
        waitForText("下载中 (1)")
        rule.onNodeWithContentDescription("暂停").performClick()
        waitForText("· 已暂停", substring = true)
        // Pausing cancels the work rather than holding it in the queue.
        assertEquals(1, works(WorkInfo.State.CANCELLED).size)
        assertTrue(works(WorkInfo.State.ENQUEUED).isEmpty())

        rule.onNodeWithContentDescription("继续").performClick()
        waitForText("· 等待中", substring = true)
        runQueued()
        waitForText("已完成 (1)")

        // start now replaces the waiting task with a fresh one, so it is listed once
        queue(find("晚风信笺"))
        waitForText("下载中 (1)")
        rule.onNodeWithContentDescription("立即开始").performClick()
        // The count reaches 2 CANCELLED because the earlier pause left one item cancelled and
        // start-now cancels the waiting item, while its fresh replacement is the only ENQUEUED
        // one.
        rule.waitUntil(5_000) { works(WorkInfo.State.CANCELLED).size == 2 && works(WorkInfo.State.ENQUEUED).size == 1 }
        runQueued()
        waitForText("已完成 (2)")
        waitForText("下载中 (0)")
    }
}
