package uk.co.zalsatra.talkbalance.session

/**
 * Immutable recap produced by [SessionEngine.stop]. Pure data.
 */
data class SessionResult(
    val startedAtMs: Long,
    val endedAtMs: Long,
    val durationMs: Long,
    val mode: Mode,
    val speakers: List<SpeakerStat>,
    /** Chronological talk segments for the "who spoke when" timeline. */
    val segments: List<TalkSegment> = emptyList(),
)
