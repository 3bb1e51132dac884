package uk.co.zalsatra.talkbalance.session

/** One talk span of a speaker. */
data class TalkSegment(
    val speakerId: String,
    val startMs: Long,
    val endMs: Long,
)
