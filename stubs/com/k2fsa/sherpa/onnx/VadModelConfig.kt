// Stand-in for the sherpa-onnx class of this name: no model files. It carries the Silero settings
// and the sample rate to the energy-based Vad; numThreads, provider and debug are accepted unused.
package com.k2fsa.sherpa.onnx

/** VAD settings: the Silero part plus the stream's [sampleRate] in Hz. */
class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig,
    val sampleRate: Int,
    val numThreads: Int,
    val provider: String,
    val debug: Boolean,
)
