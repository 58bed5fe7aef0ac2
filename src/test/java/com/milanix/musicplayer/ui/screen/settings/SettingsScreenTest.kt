/*
 * Exercises the settings screen of MainActivity under Robolectric against TestBackend. It covers
 * registering, logging out and back in, refused registration and login, switching the server
 * address, a stale token being dropped, the theme and lyric switches, and the download folder and
 * cover option. Small helpers wrap the UI steps: tapping a row, filling a field, confirming in a
 * dialog and waiting out a message. Stored values are read straight from the activity's managers,
 * so each step is checked both on screen and in storage. Tests that flip stored switches or paths
 * put the starting values back before they end.
 */
package com.milanix.musicplayer.ui.screen.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.milanix.musicplayer.TestBackend
import com.milanix.musicplayer.data.remote.dto.RegisterRequest
import com.milanix.musicplayer.data.settings.DownloadSettingsManager
import com.milanix.musicplayer.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so rule.activity is read on each use, after the rule has launched the activity.
     */
    private val app get() = rule.activity
    /**
     * With substring set, a node whose text only contains the given text also counts, as for the
     * failure message checked with 连接失败.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls cond for up to 20 s; waitUntil throws a timeout if it never becomes true.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000, cond)
    // A message covers the bottom rows and holds back the next one until its time is up.
    private fun snack(text: String, substring: Boolean = false) {
        waitFor { shown(text, substring) }
        // Moving the test clock 5 s ahead lets the message run out without real waiting; the next
        // wait makes sure it is gone before the following step.
        rule.mainClock.advanceTimeBy(5_000)
        waitFor { !shown(text, substring) }
    }
    /**
     * hasClickAction picks the clickable row over a bare label with the same text, and scrolling
     * first brings rows below the fold on screen before the click.
     */
    private fun row(m: SemanticsMatcher) = rule.onNode(m and hasClickAction()).performScrollTo().performClick()
    private fun field(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Restricting to nodes inside a dialog separates the dialog's button from a settings row or
     * label with the same text.
     */
    private fun confirm(label: String) =
        rule.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    private fun token() = runBlocking { app.tokenManager.getToken() }
    /**
     * first() takes the theme config's current value, so the test reads what is stored at this
     * moment.
     */
    private fun theme() = runBlocking { app.themeSettingsManager.themeConfig.first() }
    /**
     * Reads the colour the text was actually laid out with, rather than the colour the test
     * expects.
     */
    private fun colorOf(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        // The unmerged tree reaches the Text node itself rather than the merged row; the action
        // fills out with its layout results.
        rule.onNodeWithText(text, useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
        return out.first().layoutInput.style.color
    }
    private fun login(name: String, password: String) {
        // The login dialog opens from the 未登录 row, so this helper only works while no one is
        // logged in.
        row(hasText("未登录"))
        field("用户名", name)
        field("密码", password)
        confirm("登录")
    }

    @After
    fun stopService() = TestBackend.service.onDestroy()

    @Test
    fun registerLogoutAndLoginShowTheUserAndSendItsToken() {
        // Starts logged out whatever earlier tests left stored, so the 创建新账号 row is offered.
        runBlocking { app.tokenManager.clear() }
        // The clock-based suffix keeps the username new, since the backend keeps accounts for as
        // long as it runs.
        val name = "reg${System.nanoTime()}"
        rule.onNode(hasText("设置") and isSelectable()).performClick()

        row(hasText("创建新账号"))
        field("用户名", name)
        field("邮箱", "$name@example.com")
        field("密码", "pw1")
        confirm("注册")
        snack("注册成功，已自动登录")
        assertTrue(shown("当前用户") && shown(name))
        // getProfile goes out with the stored token and the backend answers with the user that
        // token belongs to, so a matching name shows that the app saved the token from the
        // registration.
        assertEquals(name, runBlocking { app.authApi.getProfile() }.body()?.username)

        row(hasText("退出登录"))
        snack("已退出登录")
        assertTrue(shown("未登录") && token() == null)

        login(name, "pw1")
        snack("登录成功")
        assertTrue(shown("当前用户") && token() != null)
        assertEquals(name, runBlocking { app.authApi.getProfile() }.body()?.username)
        row(hasText("退出登录"))
        // Ends logged out so later tests begin from the same state.
        waitFor { token() == null }
    }

    @Test
    fun refusalsServerAddressAndAStaleToken() {
        runBlocking { app.tokenManager.clear() }
        val name = "dup${System.nanoTime()}"
        // Creates the account through the API first, so the same name entered in the UI below is
        // refused as taken.
        runBlocking { app.authApi.register(RegisterRequest(name, "", "right")) }
        rule.onNode(hasText("设置") and isSelectable()).performClick()

        row(hasText("创建新账号"))
        field("用户名", name)
        field("密码", "other")
        confirm("注册")
        snack("注册失败: 409")
        // The dialog stays open after a refusal, so it is dismissed with its own 取消 button.
        confirm("取消")

        login(name, "wrong")
        snack("登录失败: 401")
        // A refused login leaves no token saved.
        assertEquals(null, token())
        confirm("取消")

        // The address set in the field is where the next calls go.
        row(hasText(TestBackend.baseUrl))
        // An address where the later login cannot connect, as the 连接失败 message below shows.
        field("服务器地址", "http://127.0.0.1:9")
        confirm("确定")
        snack("服务器地址已更新")
        login(name, "right")
        snack("连接失败", substring = true)
        confirm("取消")
        // The row now shows the new address, so it is found by that text before the backend
        // address is put back.
        row(hasText("http://127.0.0.1:9"))
        field("服务器地址", TestBackend.baseUrl)
        confirm("确定")
        snack("服务器地址已更新")
        login(name, "right")
        waitFor { shown("当前用户") && token() != null }

        // A token the backend does not know is cleared by the 401 it gets.
        runBlocking { app.tokenManager.saveAuth("stale", "u0", "ghost") }
        // saveAuth makes the screen show the saved name straight away, before anything has checked
        // the token.
        waitFor { shown("ghost") }
        // This call itself receives the 401, because the backend answers any unknown bearer token
        // that way before routing.
        assertEquals(401, runBlocking { app.authApi.getProfile() }.code())
        waitFor { token() == null && shown("未登录") }
    }

    @Test
    fun themeSwitchesAreStoredAndReachTheTheme() {
        // Fixes the starting values so the cycle below runs from system through on and off back to
        // system, and dynamic colour starts out on.
        runBlocking {
            app.themeSettingsManager.setDarkMode("system")
            app.themeSettingsManager.setDynamicColor(true)
        }
        rule.onNode(hasText("设置") and isSelectable()).performClick()

        // system -> on -> off -> system; the text colour follows the scheme MainActivity applies.
        listOf("on" to "已开启", "off" to "已关闭", "system" to "跟随系统").forEach { (mode, label) ->
            row(hasText("深色模式"))
            waitFor { theme().darkMode == mode && shown(label) }
            rule.waitForIdle()
            // The first argument is only the failure message. For example, with mode on the test
            // expects light text (luminance above 0.5), and with off or system it expects dark
            // text.
            assertEquals(mode, mode == "on", colorOf("深色模式").luminance() > 0.5f)
        }

        row(hasText("Material You 动态取色"))
        waitFor { !theme().useDynamicColor }
        // With dynamic colour off, the 外观 heading takes the fixed colour compared here; turning
        // dynamic colour back on must give it some other colour.
        waitFor { colorOf("外观") == Color(0xFF6750A4) }
        row(hasText("Material You 动态取色"))
        waitFor { theme().useDynamicColor && colorOf("外观") != Color(0xFF6750A4) }

        // Toggles relative to the stored value, since the stores carry over between tests.
        val cover = theme().useCoverColorTheme
        row(hasText("封面取色主题"))
        waitFor { theme().useCoverColorTheme == !cover }

        val lyrics = runBlocking { app.playbackSettingsManager.lyricEnabled.first() }
        row(hasText("显示歌词"))
        waitFor { runBlocking { app.playbackSettingsManager.lyricEnabled.first() } == !lyrics }
        // The settings stores outlive the test under Robolectric: put back what later tests rely on.
        runBlocking { app.playbackSettingsManager.setLyricEnabled(lyrics); app.themeSettingsManager.setUseCoverColorTheme(cover) }
    }

    @Test
    fun downloadFolderAndCoverAreStored() {
        val downloads = app.downloadSettingsManager
        rule.onNode(hasText("设置") and isSelectable()).performClick()

        row(hasText("下载路径"))
        // The shadow records the picker intent the row launched and lets the test deliver the
        // result a real picker would.
        val shadow = shadowOf(app)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")
        // A RESULT_OK reply carrying the tree URI stands for the user picking that folder.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
        snack("下载路径已更改")
        // The path is stored as the URI string, and the row then shows 自定义文件夹 in place of the
        // default.
        assertTrue(runBlocking { downloads.downloadPath.first() } == tree.toString() && shown("自定义文件夹"))

        val cover = runBlocking { downloads.downloadCover.first() }
        row(hasText("下载封面"))
        waitFor { runBlocking { downloads.downloadCover.first() } == !cover }
        // Puts back the default folder and the starting cover option.
        runBlocking { downloads.setDownloadPath(DownloadSettingsManager.getDefaultDownloadPath()); downloads.setDownloadCover(cover) }
    }
}
