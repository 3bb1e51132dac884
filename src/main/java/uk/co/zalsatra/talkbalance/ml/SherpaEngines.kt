/*
 * Loads the voice activity detector and the speaker-embedding extractor once, keeps them for
 * callers, and frees their native resources on close. initialize caches a snapshot, so repeated
 * calls return it without reloading the models. requireVad and requireExtractor throw until
 * initialize has succeeded. The lease is tracked separately and is not checked by initialize, the
 * accessors or close.
 */
package uk.co.zalsatra.talkbalance.ml

import android.content.res.AssetManager
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import kotlin.time.TimeSource

/**
 * Owner of the expensive speech engines (VAD and speaker-embedding extractor).
 *
 * Sherpa-ONNX carries native resources, so a failed initialization attempt releases whatever it
 * already created.
 */
class SherpaEngines(private val assetManager: AssetManager) {

    private var vad: Vad? = null
    private var extractor: SpeakerEmbeddingExtractor? = null

    /**
     * Volatile so isInitialized can read it outside the lock; being non-null marks a completed
     * initialize.
     */
    @Volatile
    private var snapshot: SherpaEngineSnapshot? = null

    /** Single-owner lease for the engines. */
    private val lease = EngineLeaseHolder()

    /** Atomically claims the engines for [owner], or null if another owner holds them. */
    fun tryAcquireLease(owner: String): EngineLeaseHolder.Lease? = lease.tryAcquire(owner)

    /** The current holder's owner id, or null when idle. */
    val leaseOwner: String? get() = lease.owner

    @Synchronized
    fun initialize(): Result<SherpaEngineSnapshot> = runCatching {
        // After a success, later calls return the cached snapshot; after close it is null, so the
        // next call loads fresh engines.
        snapshot?.let { return Result.success(it) }
        val started = TimeSource.Monotonic.markNow()
        val createdVad = Vad(
            assetManager,
            VadModelConfig(
                sileroVadModelConfig = SileroVadModelConfig(VAD_MODEL, 0.5f, 0.5f, 0.3f, 512, 3.0f),
                sampleRate = SAMPLE_RATE,
                numThreads = THREAD_COUNT,
                provider = "cpu",
                debug = false,
            ),
        )
        // If the extractor fails to build, the VAD already created is released and the error
        // rethrown, which runCatching turns into a failure Result.
        val createdExtractor = try {
            SpeakerEmbeddingExtractor(
                assetManager,
                SpeakerEmbeddingExtractorConfig(
                    PRIMARY_EMBEDDING_MODEL,
                    THREAD_COUNT,
                    false,
                    "cpu",
                ),
            )
        } catch (throwable: Throwable) {
            createdVad.release()
            throw throwable
        }
        // Fields are assigned only once both engines exist, so a failed attempt leaves them null.
        vad = createdVad
        extractor = createdExtractor
        // initializationMs covers both constructors, measured from the mark taken before the VAD
        // was built.
        val created = SherpaEngineSnapshot(
            embeddingDimension = createdExtractor.dim(),
            embeddingModel = PRIMARY_EMBEDDING_MODEL,
            initializationMs = started.elapsedNow().inWholeMilliseconds,
        )
        snapshot = created
        created
    }

    val isInitialized: Boolean get() = snapshot != null
    fun requireVad(): Vad = checkNotNull(vad) { "SherpaEngines.initialize() has not completed successfully" }
    fun requireExtractor(): SpeakerEmbeddingExtractor =
        checkNotNull(extractor) { "SherpaEngines.initialize() has not completed successfully" }

    @Synchronized
    fun close() {
        // Releases in reverse creation order and nulls each field, so a second close does nothing
        // and the require methods throw afterwards.
        extractor?.release()
        extractor = null
        vad?.release()
        vad = null
        snapshot = null
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val VAD_MODEL = "silero_vad.onnx"

        // The speaker-embedding model loaded by initialize().
        const val PRIMARY_EMBEDDING_MODEL =
            "3dspeaker_speech_eres2net_sv_en_voxceleb_16k.onnx"

        // Not loaded by initialize().
        const val BENCHMARK_EMBEDDING_MODEL =
            "wespeaker_en_voxceleb_CAM++_LM.onnx"

        private const val THREAD_COUNT = 2
    }
}
