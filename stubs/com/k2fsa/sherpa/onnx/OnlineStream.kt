// Stand-in for the sherpa-onnx class of this name (no model files): it gathers the audio that
// SpeakerEmbeddingExtractor.compute turns into an embedding.
package com.k2fsa.sherpa.onnx

/** Audio handed to a [SpeakerEmbeddingExtractor], made by [SpeakerEmbeddingExtractor.createStream]. */
class OnlineStream internal constructor() {
    internal var samples = FloatArray(0)
        private set
    internal var sampleRate = 16_000
        private set

    /** Appends mono [samples] (floats in [-1, 1]) taken at [sampleRate] Hz. */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    /** No more audio follows; compute works on whatever was accepted, so nothing is left to do. */
    fun inputFinished() = Unit

    /** Holds no native memory; drops the audio. */
    fun release() {
        samples = FloatArray(0)
    }
}
