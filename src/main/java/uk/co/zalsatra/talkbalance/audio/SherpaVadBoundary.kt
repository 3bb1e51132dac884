/*
 * Adapts the segmenter's VAD interface to sherpa-onnx, mapping each method one-to-one and
 * translating the library's segment type into VadSegment.
 */
package uk.co.zalsatra.talkbalance.audio

import com.k2fsa.sherpa.onnx.Vad

/** The production [VadBoundary] binding: forwards straight to a real sherpa-onnx [Vad]. */
class SherpaVadBoundary(private val vad: Vad) : VadBoundary {
    override fun acceptWaveform(samples: FloatArray) = vad.acceptWaveform(samples)

    override fun isEmpty(): Boolean = vad.empty()

    /**
     * Copies the head segment's start and samples into a VadSegment, so callers never handle the
     * sherpa-onnx segment type.
     */
    override fun front(): VadSegment = vad.front().let { VadSegment(startSample = it.start, samples = it.samples) }

    override fun pop() = vad.pop()

    override fun isSpeechDetected(): Boolean = vad.isSpeechDetected()

    override fun flush() = vad.flush()
}
