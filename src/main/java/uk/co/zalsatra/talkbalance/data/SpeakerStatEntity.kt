/*
 * Room row holding one speaker's talk totals for one session, tied to its parent session through
 * sessionId.
 */
package uk.co.zalsatra.talkbalance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a session deletes its stat rows with it, and the sessionId index serves that cascade
 * and per-session lookups.
 */
@Entity(
    tableName = "session_speaker_stats",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("sessionId")],
)
/**
 * An id of 0 lets Room assign the key on insert.
 */
data class SpeakerStatEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val sessionId: Long,
    val personId: Long?,
    val isEveryoneElse: Boolean,
    val talkMs: Long,
    val turns: Int,
    val longestMonologueMs: Long,
    /**
     * The speaker's display label, or null when none was recorded.
     */
    @ColumnInfo(defaultValue = "NULL")
    val label: String? = null,
)
