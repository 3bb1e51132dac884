/*
 * Turns a captured recording into three speaker embeddings. The trimmer strips silence, the math
 * helpers gate the net speech and cut the joined speech into thirds, and the embedder maps each
 * third to a vector. A streaming overload gathers a flow into one buffer before taking the same
 * path. The companion supplies the shared serial dispatcher and a factory that adapts a stateful
 * Vad and a SpeakerEmbeddingExtractor into the two function interfaces.
 */
package uk.co.zalsatra.talkbalance.enroll

import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.Vad
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import uk.co.zalsatra.talkbalance.audio.SpeechChunk

/**
 * Voice-enrollment orchestration: trim the captured audio to its net speech and
 * convert it into three reference embeddings, off the calling thread.
 *
 * [process] pipeline:
 *  1. trim silence out via [SpeechTrimmer] (VAD) to isolate the net speech;
 *  2. gate the net-speech duration BEFORE any embedding (quiet-floor /
 *     minimum-net-speech → explicit failure, NO embedding attempted);
 *  3. join the speech into ONE contiguous reference track
 *     ([concatSpeech] — chunk boundaries don't matter);
 *  4. split it into three contiguous thirds ([splitIntoThirds]) and embed each
 *     via [EnrollmentEmbedder], collecting three reference embeddings.
 *
 * Only the embedding vectors are returned; no audio is kept. All work runs on a
 * single-threaded dispatcher by default.
 *
 * Two construction paths:
 *  - [EnrollmentProcessor] (public constructor) takes injectable [SpeechTrimmer]
 *    and [EnrollmentEmbedder] functions.
 *  - [create] wires the production pieces: a sherpa-onnx [Vad] as the trimmer
 *    and a [SpeakerEmbeddingExtractor] as the embedder.
 */
class EnrollmentProcessor(
    private val trimmer: SpeechTrimmer,
    private val embedder: EnrollmentEmbedder,
    private val sampleRate: Int = 16_000,
    /** Where the (blocking, ONNX) work runs — replaceable for tests. */
    private val dispatcher: CoroutineDispatcher = DEFAULT_DISPATCHER,
) {
    /**
     * Process a full capture (mono PCM-float at [sampleRate]) into an
     * [EnrollmentResult].
     *
     * @param samples the captured audio.
     * @return [EnrollmentResult.Success] carrying exactly three reference
     *         embeddings when the net speech clears [MIN_NET_SPEECH_MS];
     *         otherwise [EnrollmentResult.Failure] (TooQuiet / TooShort) with
     *         NO embeddings produced.
     */
    suspend fun process(samples: FloatArray): EnrollmentResult = withContext(dispatcher) {
        val chunks = trimmer.trim(samples)
        // When the gate gives a non-null failure, it leaves the withContext block as the method's
        // result, so neither concatenation nor the embedder runs for quiet or short captures.
        gateFailure(netSpeechMs(chunks, sampleRate))?.let { return@withContext it }

        // The joined track holds only voiced samples, so the thirds divide net speech time, not
        // the capture's wall-clock time.
        val speech = concatSpeech(chunks)
        val thirds = splitIntoThirds(speech)
        // Each third → one reference embedding, taken in enrolment order.
        EnrollmentResult.Success(Array(thirds.size) { embedder.embed(thirds[it]) })
    }

    /**
     * Streaming variant: accumulate the captured [chunks] of mono PCM-float
     * into one contiguous buffer, then [process] it.
     */
    suspend fun process(chunks: Flow<FloatArray>): EnrollmentResult {
        // toList suspends until the flow completes, so nothing is processed until capture ends,
        // and the whole recording is held in memory; collection runs on the caller's context
        // before process switches dispatcher.
        val parts = chunks.toList()
        // Parts are copied back to back in emission order into one buffer sized from their summed
        // lengths.
        val samples = FloatArray(parts.sumOf { it.size })
        var offset = 0
        for (part in parts) {
            System.arraycopy(part, 0, samples, offset, part.size)
            offset += part.size
        }
        return process(samples)
    }

    /**
     * Cross-voice similarity advisory for a just-enrolled voice. Delegates to
     * [SimilarVoiceCheck] with [threshold]; returns its warning, or null.
     */
    fun checkSimilarVoice(
        result: EnrollmentResult.Success,
        existing: List<EnrolledProfile>,
        threshold: Float = SimilarVoiceCheck.DEFAULT_THRESHOLD,
    ): SimilarVoiceWarning? =
        SimilarVoiceCheck.check(result.embeddings, existing, threshold)

    /**
     * Every processor built without an explicit dispatcher shares the one default dispatcher, so
     * their work is serialised across instances and not only within one.
     */
    companion object {
        /** Single-thread dispatcher so ONNX work is serial, never concurrent. */
        private val DEFAULT_DISPATCHER = Dispatchers.Default.limitedParallelism(1)

        /** VAD input window size in samples (32 ms at 16 kHz). */
        private const val VAD_WINDOW = 512

        /**
         * Production wiring: trim with a sherpa-onnx [Vad] and embed with a
         * [SpeakerEmbeddingExtractor]. Both objects are provided by the caller
         * and must match [sampleRate].
         */
        fun create(
            vad: Vad,
            extractor: SpeakerEmbeddingExtractor,
            sampleRate: Int = 16_000,
        ): EnrollmentProcessor = EnrollmentProcessor(
            trimmer = { samples -> vadTrim(vad, samples, sampleRate) },
            embedder = { samples -> extract(extractor, samples, sampleRate) },
            sampleRate = sampleRate,
        )

        /**
         * Trim [samples] via the VAD: reset state, feed full fixed-size windows
         * (a trailing partial window is not fed), then flush so still-open
         * segments are emitted as trailing speech chunks.
         */
        private fun vadTrim(vad: Vad, samples: FloatArray, sampleRate: Int): List<SpeechChunk> {
            // The Vad is stateful and kept between calls, so resetting first keeps segments from
            // an earlier capture out of this one; overlapping calls on the same Vad would
            // interleave its state.
            vad.reset()
            val out = mutableListOf<SpeechChunk>()

            /** Move every available VAD speech segment into [out] as a timed [SpeechChunk]. */
            fun drain() {
                while (!vad.empty()) {
                    val seg = vad.front()
                    vad.pop()
                    // Segment starts are sample offsets converted to milliseconds, so a segment
                    // starting at sample 8000 with 4000 samples at 16 kHz spans 500 to 750 ms.
                    val start = seg.start * 1000L / sampleRate
                    val end = start + seg.samples.size * 1000L / sampleRate
                    out += SpeechChunk(seg.samples, start, end)
                }
            }

            var i = 0
            // Only whole windows are fed: 1000 samples produce one 512-sample window, and the
            // remaining 488 samples are skipped.
            while (i + VAD_WINDOW <= samples.size) {
                vad.acceptWaveform(samples.copyOfRange(i, i + VAD_WINDOW))
                // Draining after each window moves segments out as they close, which keeps them in
                // capture order.
                drain()
                i += VAD_WINDOW
            }
            vad.flush()
            drain()
            return out
        }

        /** Embed one mono clip through a fresh [OnlineStream]. */
        private fun extract(
            extractor: SpeakerEmbeddingExtractor,
            samples: FloatArray,
            sampleRate: Int,
        ): FloatArray {
            // A new stream for each clip keeps one third's audio from mixing into another third's
            // embedding.
            val stream = extractor.createStream()
            try {
                stream.acceptWaveform(samples, sampleRate)
                // Marking the input finished before compute tells the stream that no more audio
                // follows, so the extractor works on the complete clip.
                stream.inputFinished()
                return extractor.compute(stream)
            } finally {
                // The release call sits in finally, so the stream is released even when compute
                // throws.
                stream.release()
            }
        }
    }
}
