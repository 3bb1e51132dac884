// Stand-in for the sherpa-onnx class of this name: no model file is loaded. The energy-based Vad
// reads threshold, the three durations (seconds) and windowSize (samples); model is only a name.
package com.k2fsa.sherpa.onnx

/** Silero VAD settings as the callers pass them. */
class SileroVadModelConfig(
    val model: String,
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val windowSize: Int,
    val maxSpeechDuration: Float,
)
