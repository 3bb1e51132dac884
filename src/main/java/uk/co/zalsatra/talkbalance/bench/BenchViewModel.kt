package uk.co.zalsatra.talkbalance.bench

import android.app.Application
import android.content.res.AssetManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Speaker-embedding bench harness.
 *
 * Live-captures fixed-length reference clips from the microphone, then after each detected
 * VAD segment emits one CSV line: the segment length, the embedding time and the cosine
 * similarity of the segment embedding against each captured reference (null for refs not yet
 * captured). Lines are logged, appended to a file in filesDir and kept in the UI state.
 */
class BenchViewModel(application: Application) : AndroidViewModel(application) {

    data class UiState(
        val listening: Boolean = false,
        val model: BenchModel = BenchModel.CAMPP,
        /** Specs/load time of the active model — null until the extractor is built. */
        val initLine: String? = null,
        /** Per-ref capture progress: true once that ref's reference clip is enrolled. */
        val refsCaptured: List<Boolean> = List(3) { false },
        /** Index of the ref currently being captured, or -1. */
        val capturingRef: Int = -1,
        val lines: List<String> = emptyList(),
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val assets: AssetManager = application.assets

    @Volatile private var running = false
    /** The loop runs only on this thread, so a thread left from an earlier start() exits. */
    @Volatile private var worker: Thread? = null

    /** Pending control-flow signals, consumed at safe points on the capture thread. */
    @Volatile private var pendingRef: Int = -1
    @Volatile private var pendingModel: BenchModel? = null

    fun start() {
        if (running) return
        running = true
        // The new loop starts with no references, so none shows as captured.
        _state.update { it.copy(listening = true, error = null, refsCaptured = List(3) { false }) }

        val t = Thread({ loop() }, "bench")
        // Set before the thread starts, so the loop's first check sees it.
        worker = t
        t.start()
    }

    fun stop() {
        // The thread is not joined. It exits at the next loop check, after the current read
        // returns, and then releases its resources.
        running = false
        worker = null
        _state.update { it.copy(listening = false, capturingRef = -1) }
    }

    /** Switches the active model (handled at the next safe point in the loop). */
    fun setModel(model: BenchModel) {
        if (model == _state.value.model) return
        _state.update { it.copy(model = model) }
        // While stopped, no signal is needed because the next start() builds the extractor from
        // state.model.
        if (running) pendingModel = model
    }

    /** Starts capturing reference [slot] (0-based) from live audio. */
    fun captureRef(slot: Int) {
        // The request is ignored while not listening.
        if (running) pendingRef = slot
    }

    fun clearLines() = _state.update { it.copy(lines = emptyList()) }

    override fun onCleared() = stop()

    private fun loop() {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
            maxOf(minBuf, WINDOW * 2 * 4),
        )
        val refs: Array<FloatArray?> = arrayOfNulls(3)
        var extractor: SpeakerEmbeddingExtractor? = null
        var vad: Vad? = null
        try {
            vad = buildVad()
            extractor = buildExtractor(_state.value.model)
            recorder.startRecording()
            val buf = ShortArray(WINDOW)
            var window: FloatArray? = null
            var captureSlot = -1
            var captureFill = 0
            while (running && worker === Thread.currentThread()) {
                // References embedded by the previous model are dropped, so every cosine compares
                // two embeddings from the same extractor. This also aborts any capture in
                // progress.
                pendingModel?.let { model ->
                    pendingModel = null
                    extractor?.release()
                    extractor = buildExtractor(model)
                    refs.fill(null)
                    _state.update {
                        it.copy(refsCaptured = listOf(false, false, false), capturingRef = -1)
                    }
                    window = null
                    captureSlot = -1
                }
                // A request made while another reference is filling stays pending until that
                // capture finishes. A newer captureRef call overwrites an older pending one.
                if (pendingRef >= 0 && captureSlot < 0) {
                    captureSlot = pendingRef
                    pendingRef = -1
                    window = FloatArray(REF_SAMPLES)
                    _state.update { it.copy(capturingRef = captureSlot) }
                    captureFill = 0
                }
                val n = recorder.read(buf, 0, WINDOW)
                if (n <= 0) continue
                // Scales signed 16-bit PCM into [-1, 1): -32768 becomes -1.0 and 16384 becomes
                // 0.5.
                val samples = FloatArray(n) { buf[it] / 32768f }
                if (captureSlot >= 0) {
                    val target = window!!
                    // Clamps the last read so it cannot overrun the clip. Samples past the clip
                    // end are dropped from the reference but still go to the VAD below.
                    val take = minOf(n, target.size - captureFill)
                    System.arraycopy(samples, 0, target, captureFill, take)
                    captureFill += take
                    if (captureFill >= target.size) {
                        refs[captureSlot] = embed(extractor!!, target)
                        // Only this thread writes refsCaptured, so reading the flags and then
                        // updating the state cannot lose another writer's change.
                        val flags = _state.value.refsCaptured.toMutableList()
                        flags[captureSlot] = true
                        _state.update { it.copy(refsCaptured = flags, capturingRef = -1) }
                        captureSlot = -1
                        window = null
                    }
                }
                // Only full 512-sample windows reach the VAD. A short read still counts toward the
                // reference capture above but is never fed to the VAD.
                if (n < WINDOW) continue
                vad!!.acceptWaveform(samples)
                while (!vad.empty()) {
                    val segment = vad.front()
                    vad.pop()
                    val segSamples = segment.samples
                    // For example, 48000 samples at 16 kHz gives 3000 ms. maxSpeechDuration keeps
                    // segments around 3 s or less.
                    val audioMs = segSamples.size.toLong() * 1000 / SAMPLE_RATE
                    val t0 = System.nanoTime()
                    val segEmb = embed(extractor!!, segSamples)
                    val embMs = (System.nanoTime() - t0) / 1_000_000
                    // Slots with no captured reference yield null, so the CSV always has three
                    // cosine columns.
                    val cosine = refs.map { ref -> ref?.let { cosineSimilarity(segEmb, it) } }
                    emit(formatBenchCsv(System.currentTimeMillis(), audioMs, embMs, cosine))
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "bench loop failed", e)
            // Cleared so that Start works again.
            running = false
            // Falls back to the exception class name when there is no message, so the UI always
            // shows something.
            _state.update { it.copy(listening = false, error = e.message ?: e.javaClass.simpleName) }
        } finally {
            // Each call is wrapped so a recorder that failed to start or initialise still reaches
            // release and the model cleanup.
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
            extractor?.release()
            vad?.release()
        }
    }

    private fun buildVad(): Vad = Vad(
        assetManager = assets,
        config = VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = VAD_MODEL,
                threshold = 0.5f,
                minSilenceDuration = 0.5f,
                minSpeechDuration = 0.3f,
                windowSize = WINDOW,
                maxSpeechDuration = 3.0f,
            ),
            sampleRate = SAMPLE_RATE,
            numThreads = THREADS,
            provider = "cpu",
            debug = false,
        ),
    )

    private fun buildExtractor(model: BenchModel): SpeakerEmbeddingExtractor {
        val t0 = System.nanoTime()
        val extractor = SpeakerEmbeddingExtractor(
            assetManager = assets,
            config = SpeakerEmbeddingExtractorConfig(
                model = model.file,
                numThreads = THREADS,
                debug = false,
                provider = "cpu",
            ),
        )
        val initMs = (System.nanoTime() - t0) / 1_000_000
        val line = formatBenchInit(model.file, extractor.dim(), initMs)
        Log.i(TAG, line)
        appendToBenchFile(line)
        _state.update { it.copy(initLine = line) }
        return extractor
    }

    /**
     * Uses a fresh stream per clip so no audio carries over between embeddings.
     */
    private fun embed(extractor: SpeakerEmbeddingExtractor, samples: FloatArray): FloatArray {
        val stream = extractor.createStream()
        stream.acceptWaveform(samples, SAMPLE_RATE)
        stream.inputFinished()
        val emb = extractor.compute(stream)
        stream.release()
        return emb
    }

    private fun emit(line: String) {
        Log.i(TAG, line)
        appendToBenchFile(line)
        // Keeps only the newest 200 lines in the UI state, while the file keeps every line.
        _state.update { it.copy(lines = (it.lines + line).takeLast(MAX_LINES)) }
    }

    /**
     * Appends [line] to `<filesDir>/bench-t3.csv`. Swallows IO errors (only logging them) so a
     * read-only or full filesDir never takes the bench loop down.
     */
    private fun appendToBenchFile(line: String) {
        runCatching {
            File(getApplication<Application>().filesDir, BENCH_FILE).appendText(line + "\n")
        }.onFailure { Log.e(TAG, "bench file write failed", it) }
    }

    companion object {
        const val TAG = "Bench"
        private const val SAMPLE_RATE = 16000
        private const val THREADS = 2
        private const val MAX_LINES = 200

        // VAD window in samples; also the read chunk size.
        private const val WINDOW = 512

        // 8 s reference clips.
        private const val REF_SAMPLES = SAMPLE_RATE * 8

        private const val VAD_MODEL = "silero_vad.onnx"
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO

        /** App-internal csv the bench lines are appended to. */
        private const val BENCH_FILE = "bench-t3.csv"
    }
}
