package uk.co.zalsatra.talkbalance.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PersonDao {
    @Query("SELECT * FROM persons ORDER BY createdAtEpochMs ASC")
    fun observeAll(): Flow<List<PersonEntity>>

    @Query("SELECT * FROM persons WHERE id = :id")
    suspend fun getById(id: Long): PersonEntity?

    @Insert
    suspend fun insert(person: PersonEntity): Long

    @Update
    suspend fun update(person: PersonEntity)

    @Delete
    suspend fun delete(person: PersonEntity)

    /** Wipe the person registry. */
    @Query("DELETE FROM persons")
    suspend fun deleteAll()

    /**
     * Merge profiles A (sourceId) and B (targetId) into the target identity.
     * The source's stats are consolidated into the target's, embeddings combine, capped at
     * MAX_PERSON_EMBEDDINGS, and the source person is then deleted.
     */
    @Transaction
    suspend fun mergePersons(sourceId: Long, targetId: Long) {
        // Merging a person into itself would fold each stat row into itself, doubling its values
        // and deleting it, then delete the person, so it returns early.
        if (sourceId == targetId) return
        // If either id is missing, the merge is a no-op and nothing is written.
        val source = getById(sourceId) ?: return
        val target = getById(targetId) ?: return

        // Stats move before the source row is deleted, so every source stat row is reassigned or
        // folded while its person still exists.
        consolidateStats(sourceId, targetId)

        // Target vectors come first, so the source's vectors are the ones cut at the cap. With 6
        // target and 5 source vectors, all 6 target vectors and the first 2 source vectors are
        // kept.
        val merged = combineEmbeddings(
            EmbeddingCodec.decode(target.embeddings),
            EmbeddingCodec.decode(source.embeddings),
        )
        // The copy keeps the target's id, name, color and creation time.
        update(target.copy(embeddings = EmbeddingCodec.encode(merged)))
        delete(source)
    }

    /** All stat rows attributed to one person. */
    @Query(
        "SELECT * FROM session_speaker_stats " +
            "WHERE personId = :personId ORDER BY sessionId, id",
    )
    suspend fun statsForPerson(personId: Long): List<SpeakerStatEntity>

    @Query("DELETE FROM session_speaker_stats WHERE id = :id")
    suspend fun deleteStatById(id: Long)

    @Query(
        "UPDATE session_speaker_stats SET talkMs = :talkMs, turns = :turns, " +
            "longestMonologueMs = :longestMonologueMs WHERE id = :id",
    )
    suspend fun updateStatValues(
        id: Long,
        talkMs: Long,
        turns: Int,
        longestMonologueMs: Long,
    )

    @Query("UPDATE session_speaker_stats SET personId = :targetId WHERE id = :id")
    suspend fun reassignStatRow(
        id: Long,
        targetId: Long,
    )

    /**
     * Moves the source's stats to the target. Where both have a row for the same session,
     * [combineSpeakerStats] folds the source's numbers into the target's row and the source's
     * row is dropped; otherwise the source's row is reassigned to the target.
     */
    @Transaction
    suspend fun consolidateStats(sourceId: Long, targetId: Long) {
        // Index the target's stats by session once; `associateByTo` keeps the last row per session.
        // Each fold writes its result back here, so a second source row adds to the first.
        val targetBySession =
            statsForPerson(targetId).associateByTo(HashMap()) { it.sessionId }
        val sourceRows = statsForPerson(sourceId)
        for (src in sourceRows) {
            // If the target has several rows for one session, only the last by id absorbs the
            // source row.
            val dst = targetBySession[src.sessionId]
            if (dst == null) {
                reassignStatRow(src.id, targetId)
            } else {
                // Target 60000 ms, 10 turns, 20000 ms peak plus source 30000 ms, 4 turns, 25000 ms
                // peak gives 90000 ms, 14 turns and a 25000 ms peak.
                val values = combineSpeakerStats(
                    target = SpeakerStatValues(
                        talkMs = dst.talkMs,
                        turns = dst.turns,
                        longestMonologueMs = dst.longestMonologueMs,
                    ),
                    source = SpeakerStatValues(
                        talkMs = src.talkMs,
                        turns = src.turns,
                        longestMonologueMs = src.longestMonologueMs,
                    ),
                )
                updateStatValues(
                    id = dst.id,
                    talkMs = values.talkMs,
                    turns = values.turns,
                    longestMonologueMs = values.longestMonologueMs,
                )
                targetBySession[src.sessionId] = dst.copy(
                    talkMs = values.talkMs,
                    turns = values.turns,
                    longestMonologueMs = values.longestMonologueMs,
                )
                // The source row is dropped only after its numbers are written into the target
                // row.
                deleteStatById(src.id)
            }
        }
    }
}
