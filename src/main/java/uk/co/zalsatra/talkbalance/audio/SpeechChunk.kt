package uk.co.zalsatra.talkbalance.audio

/**
 * One utterance released by the VAD, ready for the STT stage.
 *
 * [samples] is mono PCM16 normalized to floats in [-1.0, 1.0].
 * [startMs] and [endMs] are positions on the stream timeline, in milliseconds.
 */
data class SpeechChunk(
    val samples: FloatArray,
    val startMs: Long,
    val endMs: Long,
)
