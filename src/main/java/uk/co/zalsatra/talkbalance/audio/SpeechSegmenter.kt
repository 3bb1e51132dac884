package uk.co.zalsatra.talkbalance.audio

import com.k2fsa.sherpa.onnx.Vad
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Turns a stream of [AudioEvent]s into speech-gated [SpeechChunk]s using
 * voice activity detection.
 *
 * The segmenter runs the VAD over fixed-size windows (feeding the VAD exactly
 * [windowSize] samples at a time) and emits a [SpeechChunk] for each detected speech
 * segment. It does not batch by elapsed time: only actual speech — VAD-confirmed
 * utterances, whatever their length — is emitted. Long utterances are split at
 * [maxChunkMs].
 *
 * [process] and [flush] are stateful and not safe for concurrent use; drive the
 * segmenter from a single coroutine.
 */
class SpeechSegmenter(
    private val boundary: VadBoundary,
    private val sampleRate: Int = SAMPLE_RATE,
    private val windowSize: Int = WINDOW_SIZE,
    private val maxChunkMs: Long = MAX_CHUNK_MS,
) {

    /** Drives a sherpa-onnx [Vad] through [SherpaVadBoundary]. */
    constructor(vad: Vad, sampleRate: Int = SAMPLE_RATE) : this(SherpaVadBoundary(vad), sampleRate)

    /**
     * Product taken as Long before toInt so it cannot overflow; 3500 ms at 16000 Hz gives 56000
     * samples.
     */
    private val maxChunkSamples = (maxChunkMs * sampleRate / 1000L).toInt()

    private var pendingSamples = EMPTY    // leftover < windowSize
    private var windowsFed = 0L

    /**
     * Whether the VAD detected speech in the most recently fed window. Reset to false
     * by [flush] and [reset].
     */
    private val _isSpeechActive = MutableStateFlow(false)
    val isSpeechActive: StateFlow<Boolean> = _isSpeechActive.asStateFlow()

    /** Feeds one [event] and returns any speech chunks it completes. */
    fun process(event: AudioEvent): List<SegmenterEvent> = when (event) {
        is AudioEvent.Samples -> accept(event.samples).map { SegmenterEvent.Chunk(it) }
        is AudioEvent.Error -> listOf(SegmenterEvent.Error(event.message, event.cause))
    }

    /** Feeds raw [input] samples, returning any speech chunks completed in this batch. */
    fun accept(input: FloatArray): List<SpeechChunk> {
        // Leftover from the previous batch goes first so windows stay contiguous across calls.
        val samples = if (pendingSamples.isEmpty()) input else pendingSamples + input
        val out = mutableListOf<SpeechChunk>()

        var offset = 0
        // Only whole windows reach the VAD. For example, 300 leftover plus 1000 new samples gives
        // two windows (1024) and leaves 276 pending.
        while (samples.size - offset >= windowSize) {
            val window = samples.copyOfRange(offset, offset + windowSize)
            offset += windowSize
            windowsFed += windowSize
            boundary.acceptWaveform(window)
            _isSpeechActive.value = boundary.isSpeechDetected()
            // Each window can complete segments, so the queue is drained every time rather than
            // once per batch.
            while (!boundary.isEmpty()) {
                val segment = boundary.front()
                boundary.pop()
                out.addAll(splitIfNeeded(segment))
            }
        }

        pendingSamples =
            if (offset < samples.size) samples.copyOfRange(offset, samples.size) else EMPTY
        return out
    }

    /**
     * Flushes all remaining speech as chunks (including a speech run still in
     * progress). Leftover sub-window audio is zero-padded to a full window so the VAD
     * can finalize it. Call once at end of stream, then [reset] before reuse.
     */
    fun flush(): List<SpeechChunk> {
        val out = mutableListOf<SpeechChunk>()
        val pending = pendingSamples
        if (pending.isNotEmpty()) {
            windowsFed += windowSize
            // The zero-padded tail counts as a full window, like any other fed window.
            boundary.acceptWaveform(pending.copyOf(windowSize))  // copyOf zero-pads
            drainInto(out)
        }
        pendingSamples = EMPTY
        // Runs after the leftover is fed so that audio is part of the final run.
        boundary.flush()
        drainInto(out)
        _isSpeechActive.value = false
        return out
    }

    /**
     * Each segment is read with front() before pop() discards it.
     */
    private fun drainInto(out: MutableList<SpeechChunk>) {
        while (!boundary.isEmpty()) {
            val segment = boundary.front()
            boundary.pop()
            out.addAll(splitIfNeeded(segment))
        }
    }

    /** Resets segmenter state for a fresh stream. The VAD is not reset here. */
    fun reset() {
        pendingSamples = EMPTY
        windowsFed = 0L
        _isSpeechActive.value = false
    }

    private fun splitIfNeeded(segment: VadSegment): List<SpeechChunk> {
        val samples = segment.samples
        // Each piece holds at most maxChunkSamples; the last one may be shorter. For example,
        // 80000 samples become 56000 + 24000.
        if (samples.size <= maxChunkSamples) return listOf(toChunk(segment.startSample, samples))
        return buildList {
            var offset = 0
            while (offset < samples.size) {
                val end = minOf(offset + maxChunkSamples, samples.size)
                add(toChunk(segment.startSample + offset, samples.copyOfRange(offset, end)))
                offset = end
            }
        }
    }

    private fun toChunk(startSample: Int, samples: FloatArray): SpeechChunk {
        // Start and duration are truncated separately. For example, startSample 16000 → 1000 ms,
        // and 8000 samples give end 1500 ms.
        val start = startSample * 1000L / sampleRate
        val end = start + samples.size * 1000L / sampleRate
        return SpeechChunk(samples = samples, startMs = start, endMs = end)
    }

    companion object {
        const val SAMPLE_RATE = 16_000

        /** VAD window size in samples (32 ms at 16 kHz). */
        const val WINDOW_SIZE = 512

        /** Longest single speech segment emitted as one chunk before splitting. */
        const val MAX_CHUNK_MS = 3_500L

        private val EMPTY = FloatArray(0)
    }
}
