/*
 * Drives the search screen from MainActivity under Robolectric against TestBackend. It submits a
 * keyword through the IME action, waits for the combined list, then opens the Kuwo tab and checks
 * that the list shrinks to that platform's single hit.
 */
package com.milanix.musicplayer.ui.screen.search

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The h2000dp qualifier gives a very tall screen, so more result rows and tabs are laid out at
 * once for the text counts below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SearchScreenTest {
    /**
     * Runs at construction, before the rule below is created, so the backend is already up when
     * the rule starts MainActivity.
     */
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun releaseSession() = TestBackend.service.onDestroy()

    /**
     * Counts exact-text matches without asserting anything, so it gives 0 rather than failing and
     * can be polled inside waitUntil.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun keywordSearchListsCatalogueSongsOnCombinedTabAndOnlyOnePlatformOnASourceTab() {
        // isSelectable keeps the match to the selectable 搜索 navigation item rather than any other
        // node showing the same word.
        rule.onNode(hasText("搜索") and isSelectable()).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("陈远")
        rule.onNode(hasSetTextAction()).performImeAction()

        // Combined: 山海之间 from QQ, Netease, Kuwo and Kugou; the 45 s DJ clip only from Kugou.
        rule.waitUntil(15_000) { count("夏日派对 DJ版") == 1 }
        rule.onAllNodesWithText("山海之间").assertCountEquals(4)

        // The Kuwo tab reruns the keyword on Kuwo alone, which drops the clip.
        rule.waitUntil(15_000) { count("kw") == 1 }
        rule.onNodeWithText("kw").performClick()
        // The count drops from 4 to 1 only once the Kuwo rerun has replaced the combined list, so
        // this wait also orders the check below after the rerun.
        rule.waitUntil(15_000) { count("山海之间") == 1 }
        rule.onAllNodesWithText("夏日派对 DJ版").assertCountEquals(0)
    }
}
