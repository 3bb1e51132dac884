/*
 * Checks that insertSessionWithStats saves a session together with its stats rows, that sessions
 * are listed by start time newest first, and that deleting a session removes its stats too.
 */
package uk.co.zalsatra.talkbalance.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.zalsatra.talkbalance.TalkBalanceApplication

@RunWith(RobolectricTestRunner::class)
class SessionDaoTest {

    @Test
    fun savesStampedStatsListsNewestStartFirstAndDeletesWithStats() = runBlocking {
        val db = ApplicationProvider.getApplicationContext<TalkBalanceApplication>().database
        val dao = db.sessionDao()
        suspend fun save(start: Long) = dao.insertSessionWithStats(
            SessionEntity(startedAtEpochMs = start, endedAtEpochMs = start + 10, mode = "ME", durationMs = 10),
            listOf("a", "b").map {
                SpeakerStatEntity(sessionId = 0, personId = 777, isEveryoneElse = false, talkMs = 5, turns = 1, longestMonologueMs = 5, label = it)
            },
        )
        // Sessions are saved out of start order (2,000, 3,000, 1,000), so newest first must read
        // ids[1], ids[0], ids[2].
        val ids = listOf(save(2_000), save(3_000), save(1_000))

        val saved = dao.getSessionWithStats(ids[0])!!
        // The rows are built with sessionId = 0 and come back carrying the saved session's id, in
        // insertion order.
        assertEquals(listOf(ids[0] to "a", ids[0] to "b"), saved.stats.map { it.sessionId to it.label })
        assertEquals(
            listOf(ids[1], ids[0], ids[2]),
            dao.observeSessionsNewestFirst().first().map { it.id }.filter { it in ids },
        )

        dao.deleteSession(ids[0])
        assertNull(dao.getSessionWithStats(ids[0]))
        // Each session holds two rows for person 777, hence distinct; only the two sessions not
        // deleted remain.
        assertEquals(ids.drop(1), db.personDao().statsForPerson(777).map { it.sessionId }.distinct())
    }
}
