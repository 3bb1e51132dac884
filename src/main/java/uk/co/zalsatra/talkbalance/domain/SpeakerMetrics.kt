/*
 * Holds per-speaker results, where speechShare is a 0..1 fraction of all speakers' summed time.
 */
package uk.co.zalsatra.talkbalance.domain

data class SpeakerMetrics(
    val speakerId: String,
    val speakingTimeMs: Long,
    val speechShare: Double,
    val wordCount: Int,
    val turnCount: Int,
    val averageTurnMs: Long,
    val longestTurnMs: Long,
)
