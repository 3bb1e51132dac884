package uk.co.zalsatra.talkbalance

import android.Manifest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.zalsatra.talkbalance.testing.FakeMic
import uk.co.zalsatra.talkbalance.testing.awaitEngines

/**
 * Starts the app (README, "Start the app"): prints the home screen's text, one line per text node.
 * With -Dwav=file (16 kHz mono 16-bit PCM) the file plays as the microphone during a Discover
 * session; the live screen and the report are printed too. Excluded from normal test runs.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<TalkBalanceApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show("Home")
        val samples = readWav(File(System.getProperty("wav") ?: return))
        awaitEngines(app)
        FakeMic.play(samples)
        rule.onNodeWithText("Discover session").performClick()
        val end = System.currentTimeMillis() + samples.size / 16 + 1_000
        waitFor(samples.size / 16 + 60_000L) { has("Stop") && System.currentTimeMillis() > end }
        show("Session")
        rule.onNodeWithText("Stop").performClick()
        waitFor(60_000) { has("Saved") || has("Retry") }
        show("Report")
    }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(ms: Long, condition: () -> Boolean) = rule.waitUntil(ms, condition)

    private fun show(screen: String) {
        rule.waitForIdle()
        println("--- $screen")
        val texts = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsProperties.Text) != null) texts += node
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        // Reading order: top to bottom in rows of vertically overlapping nodes, each row left to right;
        // unclipped positions, so text scrolled out of view keeps its place.
        val rows = mutableListOf<MutableList<SemanticsNode>>()
        texts.sortedBy { it.positionInRoot.y }.forEach { n ->
            val row = rows.lastOrNull()
            if (row != null && n.positionInRoot.y < row.maxOf { it.positionInRoot.y + it.size.height }) row += n else rows += mutableListOf(n)
        }
        rows.flatMap { row -> row.sortedBy { it.positionInRoot.x } }
            .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
    }

    /** The "data" chunk of a 16 kHz mono 16-bit PCM RIFF/WAVE file, as floats. */
    private fun readWav(file: File): FloatArray {
        val bytes = file.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (true) {
            val id = String(bytes, at, 4, Charsets.US_ASCII)
            val size = b.getInt(at + 4)
            if (id == "fmt ") check(b.getShort(at + 10).toInt() == 1 && b.getInt(at + 12) == 16_000 && b.getShort(at + 22).toInt() == 16) {
                "$file: need 16 kHz mono 16-bit PCM"
            }
            if (id == "data") return FloatArray(minOf(size, b.limit() - at - 8) / 2) { b.getShort(at + 8 + 2 * it) / 32768f }
            at += 8 + size + (size and 1)
        }
    }
}
