/*
 * A Robolectric entry point with a 400 by 800 dp screen and native graphics, so the activity's
 * decor view can be drawn into a real bitmap.
 */
package com.milanix.musicplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.milanix.musicplayer.ui.MainActivity
import com.milanix.musicplayer.ui.Screen
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MusicPlayerApp and MainActivity under Robolectric with the
 * backend stand-in, opens -Droute=ROUTE (default: the first tab), writes target/screens/ROUTE.png
 * and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    /**
     * Declared before the rule, so the server address points at the test backend and the playback
     * service is bound before the activity starts.
     */
    init { TestBackend.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val screens = listOf(Screen.Download, Screen.Search, Screen.Playlist, Screen.Settings, Screen.Player, Screen.Plugin)
        // A missing or blank route property falls back to the first entry, so the Download tab
        // opens by default.
        val route = System.getProperty("route")?.takeIf { it.isNotBlank() } ?: screens.first().route
        // An unknown route matches no screen, and first then throws NoSuchElementException, which
        // fails the test before any screenshot is taken.
        val screen = screens.first { it.route == route }
        // Matching on both the title and selectability picks the tab item rather than other text
        // with the same title, such as a screen heading.
        rule.onNode(hasText(screen.title) and isSelectable()).performClick()
        rule.waitForIdle()

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$route.png").also { it.parentFile.mkdirs() }
        // PNG is lossless, so the quality value 100 has no effect on the file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")

        val texts = mutableListOf<String>()
        // Collects texts depth-first, each parent before its children. The editable-text property
        // adds the current contents of text fields.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each node's own text, so texts merged into a parent such as a
        // button are still listed separately.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("texts on screen ($route):")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
