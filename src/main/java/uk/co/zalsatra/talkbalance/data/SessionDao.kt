package uk.co.zalsatra.talkbalance.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    /** Newest first. */
    @Query("SELECT * FROM sessions ORDER BY startedAtEpochMs DESC")
    fun observeSessionsNewestFirst(): Flow<List<SessionEntity>>

    /** One session together with its speaker stats. */
    @Transaction
    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun getSessionWithStats(id: Long): SessionWithStats?

    @Insert
    suspend fun insertSession(session: SessionEntity): Long

    @Insert
    suspend fun insertStat(stat: SpeakerStatEntity): Long

    /**
     * Persists a finished session atomically, stamping each stat row with the new session's id.
     */
    @Transaction
    suspend fun insertSessionWithStats(
        session: SessionEntity,
        stats: List<SpeakerStatEntity>,
    ): Long {
        val sessionId = insertSession(session)
        // Any sessionId already on the incoming stats is replaced by the generated id. If any
        // insert fails, the whole transaction rolls back, including the session row.
        stats.forEach { insertStat(it.copy(sessionId = sessionId)) }
        return sessionId
    }

    @Query("DELETE FROM sessions WHERE id = :id")
    suspend fun deleteSession(id: Long)

    /** Clears sessions only; person rows are kept. */
    @Query("DELETE FROM sessions")
    suspend fun deleteAllSessions()

    @Query("DELETE FROM session_speaker_stats")
    suspend fun deleteAllStats()

    @Query("DELETE FROM persons")
    suspend fun deleteAllPersons()

    /**
     * Clears persons, sessions and stats in one transaction, so a failure part-way never
     * leaves a partially-empty local database.
     */
    @Transaction
    suspend fun deleteAllPersonsSessionsStatsTx() {
        // All three deletes share one transaction, so a failure in any of them undoes the others.
        deleteAllPersons()
        deleteAllSessions()
        deleteAllStats()
    }
}
