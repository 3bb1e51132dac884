package uk.co.zalsatra.talkbalance.session

import uk.co.zalsatra.talkbalance.data.SessionEntity
import uk.co.zalsatra.talkbalance.data.SpeakerStatEntity

/**
 * Pure mapping from an in-memory [SessionResult] to the rows that persist it. The matcher's speaker
 * ids are session-internal; the stored rows carry the person id supplied by the caller instead.
 * The aggregate "everyone else" bucket gets a null personId and no display name.
 */
object SessionPersistence {

    /**
     * @param result the finished session (from [SessionEngine.stop]).
     * @param speakerIdToPersonId matcher-internal id -> persisted person primary key. Unmapped and
     *   aggregate speakers get null.
     * @param speakerLabels matcher-internal id -> display name, stored for every non-aggregate speaker
     *   (null when absent).
     */
    fun toEntities(
        result: SessionResult,
        speakerIdToPersonId: Map<String, Long>,
        speakerLabels: Map<String, String> = emptyMap(),
    ): Pair<SessionEntity, List<SpeakerStatEntity>> {
        val session = SessionEntity(
            startedAtEpochMs = result.startedAtMs,
            endedAtEpochMs = result.endedAtMs,
            mode = modeTag(result.mode),
            durationMs = result.durationMs,
        )
        // Rows follow the snapshot's first-spoke order.
        val speakerStats = result.speakers.map { stat ->
            val isAggregate = stat.speakerId == SessionStats.EVERYONE_ELSE
            // The aggregate never gets a person id, even if the map has an entry for its reserved
            // id. An unmapped enrolled speaker also gets null but keeps isEveryoneElse false.
            val personId = if (isAggregate) null else speakerIdToPersonId[stat.speakerId]
            SpeakerStatEntity(
                sessionId = 0,
                personId = personId,
                isEveryoneElse = isAggregate,
                talkMs = stat.talkMs,
                turns = stat.turns,
                longestMonologueMs = stat.longestMonologueMs,
                label = if (isAggregate) null else speakerLabels[stat.speakerId],
            )
        }
        return session to speakerStats
    }

    /** Lowercase stable tag persisted in [SessionEntity.mode]. */
    fun modeTag(mode: Mode): String = when (mode) {
        Mode.TABLE -> "table"
        Mode.ME -> "me"
        Mode.DISCOVER -> "discover"
    }
}
