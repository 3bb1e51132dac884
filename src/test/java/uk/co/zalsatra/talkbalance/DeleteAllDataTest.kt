/*
 * Checks that the application's deleteAllData empties every store it reports on. It fills the
 * database with a person, a session and a stat row, changes two settings and writes files,
 * including one in a nested directory. It then asserts a full success summary and that each store
 * is empty or back to its defaults.
 */
package uk.co.zalsatra.talkbalance

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.zalsatra.talkbalance.data.PersonEntity
import uk.co.zalsatra.talkbalance.data.SessionEntity
import uk.co.zalsatra.talkbalance.data.SpeakerStatEntity

@RunWith(RobolectricTestRunner::class)
class DeleteAllDataTest {

    @Test
    fun clearsDatabaseSettingsAndFilesAndReportsEachStore() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<TalkBalanceApplication>()
        val persons = app.database.personDao()
        val sessions = app.database.sessionDao()
        val settings = app.settingsRepository
        val person = persons.insert(PersonEntity(name = "Ann", colorIndex = 1, embeddings = ByteArray(4), createdAtEpochMs = 1))
        sessions.insertSessionWithStats(
            SessionEntity(startedAtEpochMs = 1, endedAtEpochMs = 2, mode = "TABLE", durationMs = 1),
            listOf(SpeakerStatEntity(sessionId = 0, personId = person, isEveryoneElse = false, talkMs = 1, turns = 1, longestMonologueMs = 1)),
        )
        // Non-default values, 90 against 45 and false against true, so the final assertions prove
        // a reset rather than untouched defaults.
        settings.setNudgeSeconds(90)
        settings.setKeepScreenOn(false)
        File(app.filesDir, "bench-t3.csv").writeText("x")
        // The nested directory checks that deletion recurses; the final listing requires filesDir
        // itself to remain, but empty.
        File(app.filesDir, "sub/deep").mkdirs()
        File(app.filesDir, "sub/deep/a.txt").writeText("y")

        val result = app.deleteAllData()

        assertTrue(result.allSucceeded)
        assertEquals("database: deleted, settings: deleted, files: deleted", result.summary)
        assertEquals(emptyList<PersonEntity>(), persons.observeAll().first())
        assertEquals(emptyList<SessionEntity>(), sessions.observeSessionsNewestFirst().first())
        // Querying stats by the deleted person's id shows the stat rows went too, not just the
        // sessions.
        assertEquals(emptyList<SpeakerStatEntity>(), persons.statsForPerson(person))
        assertEquals(emptyList<File>(), app.filesDir.listFiles()!!.toList())
        assertEquals(45, settings.nudgeSeconds.first())
        assertEquals(true, settings.keepScreenOn.first())
    }
}
