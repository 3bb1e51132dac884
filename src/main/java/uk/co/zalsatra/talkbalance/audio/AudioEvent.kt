package uk.co.zalsatra.talkbalance.audio

/**
 * One item off the live-capture stream: a batch of normalized samples, or a failure
 * description. The stream itself signals clean end via channel close, so there is
 * deliberately no completion event.
 */
sealed interface AudioEvent {
    /** [samples] are PCM16 normalized to floats in [-1.0, 1.0]. */
    data class Samples(val samples: FloatArray) : AudioEvent
    /**
     * cause is null when the failure came from a status code rather than an exception.
     */
    data class Error(val message: String, val cause: Throwable? = null) : AudioEvent
}
