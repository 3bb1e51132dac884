package uk.co.zalsatra.talkbalance.audio

/**
 * One item off a [SpeechSegmenter] stream: a released utterance, or a failure description.
 */
sealed interface SegmenterEvent {
    data class Chunk(val chunk: SpeechChunk) : SegmenterEvent
    /**
     * Carries a description and, when the failure was an exception, its cause.
     */
    data class Error(val message: String, val cause: Throwable? = null) : SegmenterEvent
}
