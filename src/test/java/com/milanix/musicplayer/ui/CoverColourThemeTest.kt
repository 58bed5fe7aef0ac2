/*
 * Checks that playing a song recolours the app theme from its cover. It reads the text colour of a
 * settings label from its TextLayoutResult and starts a backend song that has a cover URL. It then
 * runs the main looper until that colour differs from the first reading, failing after 20 s.
 * Robolectric's native graphics mode is used so that bitmaps hold real pixels.
 */
package com.milanix.musicplayer.ui

import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.lifecycleScope
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.domain.model.Song
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverColourThemeTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun releaseService() = TestBackend.service.onDestroy()

    /**
     * The GetTextLayoutResult action fills the list with the layout, whose input style holds the
     * colour actually drawn. useUnmergedTree finds the text node itself rather than a merged
     * parent.
     */
    private fun colorOf(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text, useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
        return out.first().layoutInput.style.color
    }

    @Test
    fun thePlayingSongsCoverSeedsTheTheme() {
        rule.onNode(hasText("设置") and isSelectable()).performClick()
        // The baseline colour, taken before any song plays.
        val before = colorOf("外观")
        val song = Song(
            id = "srv_1001", title = "星河漫步", artist = "", sourceId = "backend_server", platformId = "1001",
            coverUrl = "${TestBackend.baseUrl}/media/covers/1001.png"
        )
        // Launched without waiting, so that the loop below can drive the main looper while the
        // song loads and its cover is fetched.
        rule.activity.lifecycleScope.launch { rule.activity.playerController.play(song) }
        val end = System.currentTimeMillis() + 20_000
        // Each pass moves the main looper 10 ms ahead and lets Compose settle before the colour is
        // read again.
        while (colorOf("外观") == before) {
            check(System.currentTimeMillis() < end) { "the theme kept its colour" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            rule.waitForIdle()
        }
    }
}
