package uk.co.zalsatra.talkbalance.enroll

import uk.co.zalsatra.talkbalance.audio.SpeechChunk

/**
 * Trims a captured recording down to its speech segments.
 */
fun interface SpeechTrimmer {
    /**
     * Takes the whole recording and returns only its speech parts.
     */
    fun trim(samples: FloatArray): List<SpeechChunk>
}
