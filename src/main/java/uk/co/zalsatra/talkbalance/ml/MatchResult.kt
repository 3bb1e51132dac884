package uk.co.zalsatra.talkbalance.ml

/**
 * Result of matching a [SpeechChunk] against known speakers.
 *
 * @property speakerId the id of the matched speaker, or null if no speaker matched.
 * @property similarity cosine similarity reported by the matcher for this chunk.
 */
data class MatchResult(
    val speakerId: String?,
    val similarity: Float,
)
