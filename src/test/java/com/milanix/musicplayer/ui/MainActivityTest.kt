/*
 * A smoke test that MainActivity opens on its tabbed main screen. Each of the six listed tab
 * labels must be displayed as a selectable node, and selecting the settings tab must show its
 * dark-mode option.
 */
package com.milanix.musicplayer.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.milanix.musicplayer.TestBackend
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun releaseService() = TestBackend.service.onDestroy()

    @Test
    fun startsOnMainScreenWithSixTabsAndATabOpensItsRoute() {
        listOf("下载", "搜索", "歌单", "设置", "播放", "插件").forEach {
            rule.onNode(hasText(it) and isSelectable()).assertIsDisplayed()
        }
        rule.onNode(hasText("设置") and isSelectable()).performClick()
        rule.onNodeWithText("深色模式").assertIsDisplayed()
    }
}
