package uk.co.zalsatra.talkbalance.ml

import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingManager
import uk.co.zalsatra.talkbalance.audio.SpeechChunk
import uk.co.zalsatra.talkbalance.enroll.bestCentroidSimilarity
import uk.co.zalsatra.talkbalance.enroll.centroid

/**
 * Sherpa-ONNX implementation of [SpeakerMatcher].
 *
 * Enrolled embeddings are held in a [SpeakerEmbeddingManager] (used for matching), plus one
 * centroid per person used for the similarity diagnostic.
 *
 * Embedding extraction runs the native extractor synchronously, so [match] should not be called
 * from the main thread.
 */
class SherpaSpeakerMatcher(
    private val extractor: SpeakerEmbeddingExtractor,
    enrolled: List<EnrolledPerson>,
    private val threshold: Float,
    private val mode: MatcherMode,
    private val sampleRate: Int = SAMPLE_RATE,
) : SpeakerMatcher {

    /**
     * The manager's dimension comes from the extractor, so enrolled embeddings must have that
     * length.
     */
    private val manager = SpeakerEmbeddingManager(extractor.dim())
    private val centroids: Map<String, FloatArray>

    init {
        try {
            // Keeps enrollment order. If two persons share an id, the later centroid replaces the
            // earlier one.
            val centroidMap = LinkedHashMap<String, FloatArray>()
            for (person in enrolled) {
                manager.add(person.id, person.embeddings)
                centroidMap[person.id] = centroid(person.embeddings)
            }
            centroids = centroidMap
            // ME mode fails here unless an "me" person is enrolled. TABLE mode accepts any set,
            // including an empty one.
            require(mode != MatcherMode.ME || ME_ID in centroids) {
                "MatcherMode.ME requires an enrolled person with id \"$ME_ID\" (got ${centroids.keys})"
            }
        } catch (t: Throwable) {
            // No matcher is returned to close, so the native manager is released here.
            manager.release()
            throw t
        }
    }

    override fun match(chunk: SpeechChunk): MatchResult {
        val embedding = extractEmbedding(chunk.samples)

        // Similarity diagnostic relative to the enrolled speakers' centroids; it does not decide
        // the speaker.
        val similarity = bestCentroidSimilarity(embedding, centroids.values)

        // Null when no enrolled speaker (or "me") passes [threshold].
        val speakerId = when (mode) {
            // An empty id from search means no match and is reported as null.
            MatcherMode.TABLE -> manager.search(embedding, threshold).ifEmpty { null }
            // Only "me" is checked, so a voice that matches another enrolled speaker still yields
            // null.
            MatcherMode.ME -> if (manager.verify(ME_ID, embedding, threshold)) ME_ID else null
        }
        return MatchResult(speakerId, similarity)
    }

    /** Releases the native [SpeakerEmbeddingManager]. */
    fun close() = manager.release()

    private fun extractEmbedding(samples: FloatArray): FloatArray {
        val stream = extractor.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            stream.inputFinished()
            return extractor.compute(stream)
        } finally {
            stream.release()
        }
    }

    companion object {
        const val ME_ID = "me"
        /**
         * Samples are fed at this rate, the engines' own.
         */
        private const val SAMPLE_RATE = SherpaEngines.SAMPLE_RATE
    }
}
