/*
 * Drives enrolment through MainActivity's Compose screens. A helper taps Add person, enters a
 * name, picks a colour and taps Record while FakeMic plays a synthetic voice, then waits for the
 * outcome text. The main test enrols two distinct voices and checks the stored names, embedding
 * counts and colour. It then enrols a second clip of Alice's voice and merges it into her. The
 * other test shows that a near-silent recording is refused and nothing is stored.
 */
package uk.co.zalsatra.talkbalance.ui

import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.zalsatra.talkbalance.MainActivity
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.data.EmbeddingCodec
import uk.co.zalsatra.talkbalance.testing.FakeMic
import uk.co.zalsatra.talkbalance.testing.Voices
import uk.co.zalsatra.talkbalance.testing.awaitEngines

@RunWith(AndroidJUnit4::class)
class EnrollScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<TalkBalanceApplication>()

    /** The database is a process singleton that outlives a test under Robolectric. */
    @Before fun freshInstall() = runBlocking { app.deleteAllData(); Unit }

    /**
     * Polls for up to 60 s for any node with exactly this text; a recording plays at real-time
     * pace, so 10.5 s of voice takes at least that long.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Add person, type " [name] " (stored trimmed), pick colour 3, Record while [voice] plays; waits for [outcome]. */
    private fun enrol(name: String, voice: FloatArray, outcome: String) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        awaitEngines(app)
        // This is set before Record is tapped, because the clip reaches only AudioRecords created
        // after this call.
        FakeMic.play(voice)
        rule.onNodeWithText("Add person").performClick()
        // A name made only of a space keeps Record disabled; the second input then makes the field
        // read " Alice " for the first person.
        rule.onNodeWithText("Name").performTextInput(" ")
        rule.onNodeWithText("Record").assertIsNotEnabled()
        rule.onNodeWithText("Name").performTextInput("$name ")
        // "Colour 3" is stored as colorIndex 2, as checked below.
        rule.onNodeWithContentDescription("Colour 3").performClick()
        rule.onNodeWithText("Record").assertIsEnabled().performClick()
        waitFor(outcome)
    }

    private fun persons() = runBlocking { app.database.personDao().observeAll().first() }

    @Test fun enrolsTwoPeopleAndMergesASimilarVoice() {
        listOf("TalkBalance", "Bench", "Settings", "People", "Add person", "Table session", "Discover session", "Me session")
            .forEach { rule.onNodeWithText(it).assertExists() }
        enrol("Alice", Voices.ALICE.speak(10_500), "Saved Alice")
        rule.onNodeWithText("Back").performClick()
        enrol("Bob", Voices.BOB.speak(10_500), "Saved Bob")
        // Bob's voice must not be flagged as similar to Alice's.
        assertEquals(0, rule.onAllNodesWithText("Very similar", substring = true).fetchSemanticsNodes().size)
        rule.onNodeWithText("Back").performClick()
        waitFor("Alice")
        waitFor("Bob")
        // Each recording stores three embeddings.
        assertEquals(listOf("Alice" to 3, "Bob" to 3), persons().map { it.name to EmbeddingCodec.decode(it.embeddings).size })
        assertEquals(2, persons().first().colorIndex)

        // The new person is already stored when the similarity prompt shows. Adding to Alice
        // leaves two people and gives Alice six embeddings.
        enrol("Alicia", Voices.ALICE.speak(10_500), "Very similar voice to Alice")
        assertEquals(3, persons().size)
        rule.onNodeWithText("Add to Alice").performClick()
        waitFor("Added to Alice")
        assertEquals(listOf("Alice" to 6, "Bob" to 3), persons().map { it.name to EmbeddingCodec.decode(it.embeddings).size })
    }

    @Test fun nearSilentRecordingIsTooQuiet() {
        // A peak amplitude of 0.002 gives the too-quiet message, and nobody is stored.
        enrol("Quiet", Voices.ALICE.speak(10_500, amplitude = 0.002f), "We couldn't hear enough speech. Please move somewhere quieter and speak clearly.")
        assertEquals(0, persons().size)
    }
}
