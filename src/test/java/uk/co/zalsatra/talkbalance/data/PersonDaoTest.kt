/*
 * Checks that mergePersons folds one stored person into another in the application's database
 * under Robolectric. Stats in a session both people share are summed into the target's row, and
 * stats in other sessions move across unchanged. The source loses every stats row and its person
 * row. The target's embeddings gain some of the source's, up to a limit. Merging a person into
 * itself leaves both stats and row as they were.
 */
package uk.co.zalsatra.talkbalance.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.zalsatra.talkbalance.TalkBalanceApplication

@RunWith(RobolectricTestRunner::class)
class PersonDaoTest {

    @Test
    fun mergeFoldsSharedStatsMovesOthersCapsEmbeddingsAndDropsSource() = runBlocking {
        val db = ApplicationProvider.getApplicationContext<TalkBalanceApplication>().database
        val persons = db.personDao()
        // Each embedding is a two-float vector whose first value is the given number, so decoding
        // the merged person shows exactly which vectors were kept and in what order.
        fun person(name: String, vararg firsts: Int) = PersonEntity(
            name = name, colorIndex = 0, createdAtEpochMs = 1,
            embeddings = EmbeddingCodec.encode(Array(firsts.size) { floatArrayOf(firsts[it].toFloat(), 0.5f) }),
        )
        val target = persons.insert(person("Ann", 0, 1, 2, 3, 4, 5))
        val source = persons.insert(person("Bea", 10, 11, 12, 13, 14))
        fun stat(id: Long, talk: Long, turns: Int, peak: Long) =
            SpeakerStatEntity(sessionId = 0, personId = id, isEveryoneElse = false, talkMs = talk, turns = turns, longestMonologueMs = peak)
        val sessions = db.sessionDao()
        val shared = sessions.insertSessionWithStats(
            SessionEntity(startedAtEpochMs = 1, endedAtEpochMs = 2, mode = "TABLE", durationMs = 1),
            listOf(stat(target, 60_000, 10, 20_000), stat(source, 30_000, 4, 25_000), stat(source, 1_000, 1, 500)),
        )
        val other = sessions.insertSessionWithStats(
            SessionEntity(startedAtEpochMs = 3, endedAtEpochMs = 4, mode = "TABLE", durationMs = 1),
            listOf(stat(source, 5_000, 2, 3_000)),
        )

        persons.mergePersons(source, target)

        val stats = persons.statsForPerson(target)
        // In the shared session, talk is 60,000 + 30,000 + 1,000 = 91,000 and turns are 10 + 4 + 1
        // = 15, while the longest monologue takes the largest value, 25,000, rather than a sum.
        assertEquals(
            listOf(shared to SpeakerStatValues(91_000, 15, 25_000), other to SpeakerStatValues(5_000, 2, 3_000)),
            stats.map { it.sessionId to SpeakerStatValues(it.talkMs, it.turns, it.longestMonologueMs) },
        )
        assertEquals(emptyList<SpeakerStatEntity>(), persons.statsForPerson(source))
        assertNull(persons.getById(source))
        val merged = persons.getById(target)!!
        // Ann's six embeddings come first, then only Bea's first two, so the merged list stops at
        // eight.
        assertEquals(
            listOf(0f, 1f, 2f, 3f, 4f, 5f, 10f, 11f),
            EmbeddingCodec.decode(merged.embeddings).map { it[0] },
        )

        persons.mergePersons(target, target)
        assertEquals(stats, persons.statsForPerson(target))
        assertEquals(merged, persons.getById(target))
    }
}
