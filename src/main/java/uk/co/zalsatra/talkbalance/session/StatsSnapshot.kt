package uk.co.zalsatra.talkbalance.session

/**
 * Session statistics: total speech time, per-speaker stats and talk segments.
 */
data class StatsSnapshot(
    val totalSpeechMs: Long,
    val speakers: List<SpeakerStat>,
    val segments: List<TalkSegment>,
)
