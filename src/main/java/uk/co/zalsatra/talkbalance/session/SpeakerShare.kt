package uk.co.zalsatra.talkbalance.session

/**
 * UI-facing speaker share: talk time and its share for one speaker.
 * [isEveryoneElse] marks the aggregated "everyone else" row.
 */
data class SpeakerShare(
    val speakerId: String,
    val label: String,
    val talkMs: Long,
    val share: Double,
    val isEveryoneElse: Boolean,
)
