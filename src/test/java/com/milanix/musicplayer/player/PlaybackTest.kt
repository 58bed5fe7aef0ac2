package com.milanix.musicplayer.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.audio.EqualizerManager
import com.milanix.musicplayer.data.local.entity.PlayHistoryEntity
import com.milanix.musicplayer.domain.model.Song
import com.milanix.musicplayer.ui.MainActivity
import com.milanix.musicplayer.ui.screen.playlist.PlaylistViewModel
import com.milanix.musicplayer.viewmodel.MainViewModel
import com.milanix.musicplayer.viewmodel.PlayerViewModel
import java.net.URL
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class PlaybackTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val controller get() = rule.activity.playerController
    private val state get() = controller.state.value
    private val player get() = TestBackend.service.sessions.single().player
    private val main get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /** Catalogue songs as the backend source maps them. */
    private val songs = listOf("1001" to "星河漫步", "1002" to "晚风信笺", "1003" to "Paper Lanterns").map { (id, title) ->
        Song(
            id = "srv_$id", title = title, artist = "", sourceId = "backend_server", platformId = id,
            coverUrl = "${TestBackend.baseUrl}/media/covers/$id.png"
        )
    }

    /** Runs the main looper, moving the clock, until [done] holds. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${state.copy(lyrics = emptyList())}" }
            settle(1)
        }
    }

    private fun settle(steps: Int = 50) = repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }

    @After
    fun releaseSession() = TestBackend.service.onDestroy()

    private fun <T> run(block: suspend () -> T): T {
        val job = rule.activity.lifecycleScope.async { block() }
        await { job.isCompleted }
        return job.getCompleted()
    }

    private fun at(i: Int) = await { state.currentSong == songs[i] && player.currentMediaItemIndex == i }

    /** Set once the service's player is asked to play; see [pauseAsItPlays]. */
    private var playRequested = false

    /**
     * Robolectric's AudioTrack takes a song's samples as fast as they are decoded, so a song that
     * plays at all runs out at once, and the controller may never see it ready. This pauses the
     * service's player in the same step as a play reaches it, before the song has loaded.
     */
    private fun pauseAsItPlays() = player.addListener(object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) {
                playRequested = true
                player.pause()
            }
        }
    })

    @Test
    fun playsACatalogueSongFromTheBackendThroughTheServiceAndKeepsHistory() {
        EqualizerManager.getInstance().release()
        pauseAsItPlays()
        run { controller.play(songs[0]) }
        await { player.currentMediaItem != null }
        assertEquals("srv_1001", player.currentMediaItem!!.mediaId)
        assertEquals("${TestBackend.baseUrl}/media/audio/1001/320k.wav", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(playRequested)
        // the stand-in served the 2 s file, and the session reported it back to the controller
        await { state.duration == 2000L && EqualizerManager.getInstance().isInitialized() }
        assertEquals(listOf(songs[0]), state.queue)

        run { controller.play(songs[1]) }
        val history: List<PlayHistoryEntity> = run { main.playHistory.first { it.size == 2 } }
        assertEquals(listOf("srv_1002", "srv_1001"), history.map { it.songId })
        main.playFromHistory(history[1])
        await { state.currentSong?.id == "srv_1001" && player.currentMediaItem?.mediaId == "srv_1001" }
    }

    @Test
    fun nextPreviousRepeatRulesAndQueueEdits() {
        // A song that plays for a moment before the pause lands has run out (see [pauseAsItPlays]):
        // keep the player on it rather than moving on.
        (player as ExoPlayer).pauseAtEndOfMediaItems = true
        run { controller.playList(songs, 0) }
        controller.pause()
        at(0)
        rule.onNodeWithContentDescription("下一首").performClick()
        at(1)
        // a slow swipe to the right, with frames between the moves
        val row = rule.onNode(hasText("晚风信笺") and hasClickAction())
        row.performTouchInput { down(center) }
        repeat(4) { row.performTouchInput { moveBy(Offset(40.dp.toPx(), 0f)) } }
        row.performTouchInput { up() }
        at(0)

        // OFF -> ALL: previous from the first song wraps to the last, next wraps back
        main.toggleRepeatMode()
        await { player.repeatMode == Player.REPEAT_MODE_ALL }
        main.skipToPrevious()
        at(2)
        main.skipToNext()
        at(0)
        // ALL -> ONE -> OFF: with OFF, next on the last song stays there
        main.toggleRepeatMode()
        await { player.repeatMode == Player.REPEAT_MODE_ONE }
        main.toggleRepeatMode()
        await { player.repeatMode == Player.REPEAT_MODE_OFF && state.repeatMode == RepeatMode.OFF }
        main.playAtIndex(2)
        controller.pause()
        at(2)
        main.skipToNext()
        settle()
        at(2)

        // removing the current song moves on to the next one, with its lyrics
        main.playAtIndex(1)
        controller.pause()
        at(1)
        main.removeFromQueue(1)
        await { state.queue == listOf(songs[0], songs[2]) && player.mediaItemCount == 2 }
        await { state.currentSong == songs[2] && player.currentMediaItemIndex == 1 && state.lyrics.firstOrNull()?.text == "Paper Lanterns - The Quiet Hours" }
        main.clearQueue()
        await { state.currentSong == null && player.mediaItemCount == 0 }
        settle()
        assertFalse(state.isLoadingLyrics)
    }

    @Test
    fun aLinkThatNoLongerServesAudioIsFetchedAgainInItsPlaceInTheQueue() {
        (player as ExoPlayer).pauseAtEndOfMediaItems = true
        run { controller.playList(songs, 0) }
        controller.pause()
        main.playAtIndex(1)
        controller.pause()
        at(1)
        // the link now answers with a page that is no audio (here: the backend's JSON)
        val audio = player.currentMediaItem!!.localConfiguration!!.uri
        player.replaceMediaItem(1, player.currentMediaItem!!.buildUpon().setUri("${TestBackend.baseUrl}/api/music/sources").build())
        player.prepare()
        await { player.currentMediaItem?.localConfiguration?.uri == audio }
        assertEquals(3, player.mediaItemCount)
        at(1)
        assertEquals(songs, state.queue)
    }

    @Test
    fun likeThenUnlikeFromTheMiniPlayerKeepsTheFavouritePlaylist() {
        run { controller.play(songs[0]) }
        val playlists = ViewModelProvider(rule.activity)[PlaylistViewModel::class.java]
        playlists.openPlaylist("my_favorite")
        var favourites: List<String>? = null
        rule.activity.lifecycleScope.launch { playlists.selectedPlaylistSongs.collect { favourites = it.map { s -> s.id } } }
        rule.onNodeWithContentDescription("喜欢").performClick()
        await { favourites == listOf("srv_1001") && main.isLiked.value }
        // with the queue cleared and the same song played again, it still shows as liked
        main.clearQueue()
        await { !main.isLiked.value }
        run { controller.play(songs[0]) }
        await { main.isLiked.value }
        rule.onNodeWithContentDescription("取消喜欢").performClick()
        await { favourites == emptyList<String>() && !main.isLiked.value }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun coverModeShowsTheCoverLyricsFollowThePositionATapSeeksAndTheQueueDownloads() {
        pauseAsItPlays()
        run { controller.play(songs[0]) }
        controller.pause()
        await { state.lyrics.size == 8 && state.duration == 2000L }
        rule.onNode(hasText("播放") and isSelectable()).performClick()
        // cover mode shows the song's cover (a blue gradient) in the note icon's place
        val cover = URL(songs[0].coverUrl).openStream().use { BitmapFactory.decodeStream(it) }.getPixel(32, 32)
        await {
            val centre = rule.onNodeWithContentDescription("封面").fetchSemanticsNode().boundsInWindow.center
            val view = rule.activity.window.decorView
            val pixel = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                .also { view.draw(Canvas(it)) }.getPixel(centre.x.toInt(), centre.y.toInt())
            listOf(0, 8, 16).all { abs((pixel shr it and 0xff) - (cover shr it and 0xff)) < 8 }
        }
        rule.onNodeWithContentDescription("歌词模式").performClick()
        ViewModelProvider(rule.activity)[PlayerViewModel::class.java].seekTo(1600)
        await { state.currentLyricIndex == 3 }
        // the current line scrolls to just above the middle of the lyric view
        val lyricView = rule.onNode(hasScrollToIndexAction()).fetchSemanticsNode().boundsInWindow
        await {
            val line = rule.onNode(hasText("我们沿着银河走") and !hasClickAction()).fetchSemanticsNode().boundsInWindow.center.y
            line < lyricView.center.y && line > lyricView.center.y - with(rule.density) { 80.dp.toPx() }
        }
        rule.onNodeWithText("夜色落在窗台").performClick()
        await { state.currentLyricIndex == 1 }
        assertEquals(500L, player.currentPosition)

        rule.onNodeWithContentDescription("下载").performClick()
        rule.onNodeWithText("下载播放队列").performClick()
        await { rule.onAllNodes(hasText("已加入下载 1 首")).fetchSemanticsNodes().isNotEmpty() }
    }
}
