package uk.co.zalsatra.talkbalance.data

/**
 * The measured values of one speaker's participation in one saved session.
 *
 * [longestMonologueMs] is the duration (ms) of the speaker's single longest continuous run.
 */
data class SpeakerStatValues(
    val talkMs: Long,
    val turns: Int,
    val longestMonologueMs: Long,
)
