/*
 * Robolectric tests of the bench feature with a fake microphone. The first drives the screen with
 * a synthetic voice: it captures reference A and waits for scored CSV lines. It then checks the
 * scores, the empty columns on earlier lines, the copy in bench-t3.csv behind an init header, and
 * that clear and restart drop the lines and references. The second stops and immediately restarts
 * a BenchViewModel and counts threads named "bench".
 */
package uk.co.zalsatra.talkbalance.bench

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.zalsatra.talkbalance.MainActivity
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.testing.FakeMic
import uk.co.zalsatra.talkbalance.testing.Voices

// A phone-sized screen: at Robolectric's default 320x470 dp the list under the controls is one
// line high.
@Config(qualifiers = "w360dp-h800dp")
@RunWith(AndroidJUnit4::class)
class BenchScreenTest {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()

    /** The shown CSV lines: ts,segMs,inferMs and three similarity columns. */
    private fun csvLines() = composeRule.onAllNodes(
        SemanticsMatcher("csv line") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { CSV.matches(it.text) }
        },
    ).fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun refACapturedFromAliceScoresHerSegmentsAndLinesGoToTheFile() {
        val app = ApplicationProvider.getApplicationContext<TalkBalanceApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 8 s for the reference, then segments at about 9 s (cut at 3 s of speech) and 11.5 s.
        FakeMic.play(Voices.ALICE.speak(11_000))
        composeRule.onNodeWithText("Bench").performClick()
        composeRule.onNodeWithText("Start listening").performClick()
        composeRule.onNodeWithText("Ref A").performClick()
        // Waits until at least two shown lines carry a reference-A score.
        composeRule.waitUntil(30_000) { csvLines().count { it.matches(WITH_A) } >= 2 }
        composeRule.onNodeWithText("Ref A ✓").assertExists()

        val lines = csvLines()
        // The reference and the later segments come from the same voice, so each score must exceed
        // 0.6.
        lines.filter { it.matches(WITH_A) }.forEach { line ->
            assertTrue(line, WITH_A.find(line)!!.groupValues[1].toFloat() > 0.6f)
        }
        // Lines logged before the reference existed have all three columns empty.
        assertTrue(lines.toString(), lines.all { it.matches(WITH_A) || it.endsWith(",,,") })
        val file = File(app.filesDir, "bench-t3.csv").readLines()
        // The file must open with an "init model=" line and hold every line shown on screen.
        assertTrue(file.toString(), file.first().startsWith("init model=") && file.containsAll(lines))

        composeRule.onNodeWithText("clear").performClick()
        composeRule.waitUntil(5_000) { csvLines().isEmpty() }
        composeRule.onNodeWithText("Stop").performClick()
        // A new start has no references yet.
        composeRule.onNodeWithText("Start listening").performClick()
        composeRule.onNodeWithText("Ref A").assertExists()
        composeRule.onNodeWithText("Stop").performClick()
    }

    @Test
    fun stopThenStartAtOnceLeavesOneCaptureThread() {
        FakeMic.install()
        val bench = BenchViewModel(ApplicationProvider.getApplicationContext())
        bench.start()
        // The sleeps give the capture thread time to run. Restarting straight after stop tests
        // that the old thread is not left alongside the new one.
        Thread.sleep(300)
        bench.stop()
        bench.start()
        Thread.sleep(300)
        // Exactly one live thread named "bench" must remain.
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "bench" })
        bench.stop()
    }

    private companion object {
        /**
         * Three integer columns, then three similarity fields that may be empty.
         */
        val CSV = Regex("""\d+,\d+,\d+,[^,]*,[^,]*,[^,]*""")
        /**
         * Only reference A is scored: a three-decimal, possibly negative value captured as group
         * 1, with B and C empty.
         */
        val WITH_A = Regex("""\d+,\d+,\d+,(-?\d+\.\d{3}),,""")
    }
}
