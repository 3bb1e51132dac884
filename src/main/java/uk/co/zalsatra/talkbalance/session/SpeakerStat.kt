package uk.co.zalsatra.talkbalance.session

/**
 * Per-speaker snapshot used by [StatsSnapshot].
 */
data class SpeakerStat(
    val speakerId: String,
    val talkMs: Long,
    val turns: Int,
    val longestMonologueMs: Long,
)
