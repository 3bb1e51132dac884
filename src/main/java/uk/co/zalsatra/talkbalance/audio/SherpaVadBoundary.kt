package uk.co.zalsatra.talkbalance.audio

import com.k2fsa.sherpa.onnx.Vad

/** The production [VadBoundary] binding: forwards straight to a real sherpa-onnx [Vad]. */
class SherpaVadBoundary(private val vad: Vad) : VadBoundary {
    override fun acceptWaveform(samples: FloatArray) = vad.acceptWaveform(samples)

    override val isEmpty: Boolean get() = vad.empty()

    /**
     * Copies start index and samples into a VadSegment; the segment stays queued until pop().
     */
    override fun front(): VadSegment = vad.front().let { VadSegment(startSample = it.start, samples = it.samples) }

    override fun pop() = vad.pop()

    override val isSpeechDetected: Boolean get() = vad.isSpeechDetected()

    override fun flush() = vad.flush()
}
