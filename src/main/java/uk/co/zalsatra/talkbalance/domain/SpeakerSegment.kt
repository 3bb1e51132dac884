/*
 * Represents one speaker's span of speech in milliseconds. Construction throws
 * IllegalArgumentException for blank IDs, reversed spans or negative values.
 */
package uk.co.zalsatra.talkbalance.domain

data class SpeakerSegment(
    val speakerId: String,
    val startMs: Long,
    val endMs: Long,
    val wordCount: Int,
) {
    init {
        require(speakerId.isNotBlank())
        require(startMs >= 0)
        require(endMs > startMs)
        require(wordCount >= 0)
    }
}
