package uk.co.zalsatra.talkbalance.domain

import java.util.UUID

/**
 * A bounded span of the recording during which one participant introduces themselves.
 * Times are milliseconds from the start of the recording.
 */
data class IntroWindow(
    val participantId: UUID,
    val startMs: Long,
    val endMs: Long,
) {
    /**
     * Runs on every construction, including copy(); a zero-length window such as 5..5 throws.
     */
    init {
        require(startMs >= 0) { "Introduction cannot start before the recording" }
        require(endMs > startMs) { "Introduction must have positive duration" }
    }
}
