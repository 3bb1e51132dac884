// Stand-in for the sherpa-onnx class of this name (no model files): one speech segment found by
// the energy-based Vad.
package com.k2fsa.sherpa.onnx

/** [samples] of one speech run; [start] is its first sample's index in the stream fed to the Vad. */
class SpeechSegment(val start: Int, val samples: FloatArray)
