package uk.co.zalsatra.talkbalance.audio

/**
 * Detects speech-segment boundaries in a stream of audio. Speech runs are delimited
 * by the boundary detector, not by elapsed time; positions and lengths are in samples.
 */
interface VadBoundary {
    /** True while the detector currently considers the latest fed audio to be speech. */
    fun isSpeechDetected(): Boolean

    fun acceptWaveform(samples: FloatArray)
    /**
     * Segments are read oldest-first. front() returns the head without removing it, and pop()
     * removes it.
     */
    fun isEmpty(): Boolean
    fun front(): VadSegment
    fun pop()

    /** Forces the detector to finalize any speech run still in progress. */
    fun flush()
}
