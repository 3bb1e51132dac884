/*
 * Runs whole sessions through MainActivity's Compose screens, with FakeMic playing Alice then Bob.
 * A home-screen button starts the session. The test waits until each expected name, and exactly
 * one share per name, show live, then stops and waits for the saved report. It covers enrolled
 * names and the keep-screen-on setting applied during a session, and Me mode's split with a
 * long-monologue nudge. It also covers Discover labels, with a rename on the report saved to the
 * database. Database and settings are cleared before each test, and settings again after it.
 */
package uk.co.zalsatra.talkbalance.ui

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.zalsatra.talkbalance.MainActivity
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.testing.FakeMic
import uk.co.zalsatra.talkbalance.testing.Voices
import uk.co.zalsatra.talkbalance.testing.awaitEngines
import uk.co.zalsatra.talkbalance.testing.enrol
import uk.co.zalsatra.talkbalance.testing.silence

@RunWith(AndroidJUnit4::class)
class SessionScreenTest {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<TalkBalanceApplication>()

    @Before
    fun setUp() {
        // Permission is granted first so the session can open the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The database and settings are process-wide singletons: start each test from empty.
        runBlocking { app.database.sessionDao().deleteAllPersonsSessionsStatsTx(); app.settingsRepository.clearAll() }
        awaitEngines(app)
    }

    /**
     * Clears the nudge and keep-screen-on changes that some tests make, so they do not reach the
     * next test.
     */
    @After
    fun tearDown() = runBlocking { app.settingsRepository.clearAll() }

    private fun shown(text: String, substring: Boolean = false) =
        composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(vararg texts: String) = composeRule.waitUntil(30_000) { texts.all { shown(it) } }

    /**
     * Scrolls the node into view first, so a button below the visible part can still be tapped.
     */
    private fun tap(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /** Alice 3 s, then Bob 3 s, each followed by 1 s of silence, after [aliceFirst] ms of Alice. */
    private fun play(aliceFirst: Long = 3_000) = FakeMic.play(
        Voices.ALICE.speak(aliceFirst) + silence(1_000) + Voices.BOB.speak(3_000) + silence(1_000),
    )

    /** Taps [start], waits for [names] with their shares live, stops and waits for the saved report. */
    private fun runSession(start: String, vararg names: String, whileRunning: () -> Unit = {}) {
        tap(start)
        waitFor("Stop")
        whileRunning()
        // Counting the nodes that contain "%" against the names makes sure no extra speaker shows
        // a share.
        composeRule.waitUntil(30_000) {
            names.all { shown(it) } &&
                composeRule.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().size == names.size
        }
        tap("Stop")
        waitFor("Session report", "Saved", *names)
    }

    /** The view the session screen sets keepScreenOn on (LocalView, inside the activity's ComposeView). */
    private fun composeView(): View =
        (composeRule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    @Test
    fun tableSessionNamesEnrolledSpeakersAndHonoursKeepScreenOn() {
        enrol(app, "Alice", Voices.ALICE, 0)
        enrol(app, "Bob", Voices.BOB, 1)
        play()
        runSession("Table session", "Alice", "Bob") {
            // Keep-screen-on starts on after the settings are cleared, and turning the setting off
            // must reach the running session's view.
            assertTrue(composeView().keepScreenOn)
            runBlocking { app.settingsRepository.setKeepScreenOn(false) }
            composeRule.waitUntil(10_000) { !composeView().keepScreenOn }
        }
        // Both voices match enrolled people, so no Everyone else row appears.
        assertTrue(!shown("Everyone else"))
    }

    @Test
    fun meSessionSplitsMeFromEveryoneElseAndNudgesALongMonologue() {
        enrol(app, "Alice", Voices.ALICE, 0)
        enrol(app, "Bob", Voices.BOB, 1)
        // Alice speaks for 19 s, longer than the 15 s nudge limit.
        runBlocking { app.settingsRepository.setNudgeEnabled(true); app.settingsRepository.setNudgeSeconds(15) }
        play(aliceFirst = 19_000)
        waitFor("Alice")
        // Tapping Alice on the home list picks her as me for the Me session.
        tap("Alice")
        runSession("Me session", "Alice", "Everyone else") {
            composeRule.waitUntil(40_000) { shown("Alice has been talking for ", substring = true) }
        }
        // Bob is counted into Everyone else, so his name never shows.
        assertTrue(!shown("Bob"))
    }

    @Test
    fun discoverSessionLabelsSpeakersAndARenameOnTheReportIsSaved() {
        play()
        runSession("Discover session", "Speaker 1", "Speaker 2")
        tap("Speaker 2")
        // The rename dialog's single text field takes the new name.
        composeRule.onNode(hasSetTextAction()).performTextInput("Carol")
        tap("Rename")
        waitFor("Carol")
        val dao = app.database.sessionDao()
        // Polls the database until its one session carries the labels Speaker 1 and Carol, which
        // shows the rename was saved.
        composeRule.waitUntil(30_000) {
            runBlocking {
                val sessions = dao.observeSessionsNewestFirst().first()
                sessions.size == 1 &&
                    dao.getSessionWithStats(sessions[0].id)!!.stats.map { it.label }.toSet() == setOf("Speaker 1", "Carol")
            }
        }
    }
}
