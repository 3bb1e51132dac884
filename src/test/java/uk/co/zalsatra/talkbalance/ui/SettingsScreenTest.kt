/*
 * Drives the settings screen through Compose semantics and checks the results in the settings
 * repository, the database and the files directory. Each test starts from wiped data, opens
 * Settings and waits for on-screen text before reading any store, because saves land
 * asynchronously. One test changes four settings and reads them back; the other seeds every store,
 * deletes all data and checks each store is empty.
 */
package uk.co.zalsatra.talkbalance.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.zalsatra.talkbalance.MainActivity
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.data.SessionEntity
import uk.co.zalsatra.talkbalance.data.SpeakerStatEntity
import uk.co.zalsatra.talkbalance.testing.Voices
import uk.co.zalsatra.talkbalance.testing.enrol

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<TalkBalanceApplication>()
    /**
     * A getter, so each read fetches the application's current settingsRepository instead of one
     * captured when the test object was built.
     */
    private val repo get() = app.settingsRepository

    /** The database and DataStore are process singletons that outlive a test under Robolectric. */
    @Before fun freshInstall() = runBlocking { app.deleteAllData(); Unit }

    /**
     * Polls for up to 30 s until a node shows exactly this text; fetching all nodes returns an
     * empty list while the text is absent.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Picks the i-th node that supports SetProgress in tree order, so the index depends on the
     * sliders' on-screen order.
     */
    private fun slider(i: Int, value: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test fun changedSettingsPersist() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Nudge when one person talks long").performClick()
        // Index 0 is the nudge-seconds slider and index 1 the match threshold, as the texts
        // awaited below confirm.
        slider(0, 90f)
        slider(1, 0.6f)
        rule.onNodeWithText("Keep screen on").performClick()
        waitFor("Nudge after 90 s")
        // %.2f renders 0.6 as "0.60", in the default locale.
        waitFor("Match threshold %.2f".format(0.6f))
        // Waits for the stored toggle so the assertion below does not race the write.
        rule.waitUntil(30_000) { runBlocking { !repo.keepScreenOn.first() } }
        runBlocking {
            assertEquals(listOf(true, 90, 0.6f, false), listOf(repo.nudgeEnabled.first(), repo.nudgeSeconds.first(), repo.matchThreshold.first(), repo.keepScreenOn.first()))
        }
    }

    @Test fun deleteAllDataEmptiesEveryStore() {
        val alice = enrol(app, "Alice", Voices.ALICE)
        val file = File(app.filesDir, "bench-t3.csv").apply { writeText("a,b\n") }
        runBlocking {
            app.database.sessionDao().insertSessionWithStats(
                SessionEntity(startedAtEpochMs = 1, endedAtEpochMs = 2, mode = "TABLE", durationMs = 1),
                listOf(SpeakerStatEntity(sessionId = 0, personId = alice, isEveryoneElse = false, talkMs = 1, turns = 1, longestMonologueMs = 1)),
            )
            repo.setNudgeSeconds(100)
        }
        rule.onNodeWithText("Settings").performClick()
        waitFor("Nudge after 100 s")
        rule.onNodeWithText("Delete all data").performClick()
        waitFor("database: deleted, settings: deleted, files: deleted")
        // Setting 100 s first makes the return to 45 s prove that the settings were reset.
        waitFor("Nudge after 45 s")
        runBlocking {
            assertEquals(emptyList<Any>(), app.database.personDao().observeAll().first())
            assertEquals(emptyList<Any>(), app.database.sessionDao().observeSessionsNewestFirst().first())
            assertEquals(emptyList<Any>(), app.database.personDao().statsForPerson(alice))
        }
        assertFalse(file.exists())
    }
}
