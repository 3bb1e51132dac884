/*
 * Room row for one session in the sessions table; an id of 0 lets Room generate the key, and the
 * end time and duration may be null.
 */
package uk.co.zalsatra.talkbalance.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long?,
    val mode: String,
    val durationMs: Long?,
)
