package uk.co.zalsatra.talkbalance.data

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A session joined with the per-speaker stats recorded for it.
 *
 * The stats are carried as raw [SpeakerStatEntity] rows.
 */
data class SessionWithStats(
    @Embedded
    val session: SessionEntity,
    @Relation(parentColumn = "id", entityColumn = "sessionId")
    val stats: List<SpeakerStatEntity>,
)
