package uk.co.zalsatra.talkbalance.ml

import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import uk.co.zalsatra.talkbalance.audio.SpeechChunk
import uk.co.zalsatra.talkbalance.enroll.cosineSimilarity

/**
 * Assigns speakers to [SpeechChunk]s purely by acoustic similarity, inventing clusters on the
 * fly ("s1", "s2", …) instead of matching against enrolled profiles.
 *
 * The algorithm:
 *  - each cluster keeps a running-mean centroid of the embeddings assigned to it;
 *  - a new chunk joins the nearest cluster if its cosine similarity is at or above
 *    [joinThreshold], otherwise it seeds a new cluster (up to [maxSpeakers]) — but only once the
 *    chunk is at least [minSpawnMs] long, so short blips are folded into the nearest cluster
 *    rather than minting ghost speakers.
 *
 * Not thread-safe.
 */
class OnlineClusterMatcher(
    private val embed: (FloatArray) -> FloatArray,
    private val joinThreshold: Float = JOIN_THRESHOLD,
    private val maxSpeakers: Int = MAX_SPEAKERS,
    private val minSpawnMs: Long = MIN_SPAWN_MS,
) : SpeakerMatcher {

    private val clusters = mutableListOf<Cluster>()

    val speakerCount: Int get() = clusters.size

    override fun match(chunk: SpeechChunk): MatchResult = assign(embed(chunk.samples), chunk.endMs - chunk.startMs)

    /**
     * The default duration never blocks spawning, so direct callers skip the short-blip rule.
     */
    fun assign(embedding: FloatArray, durationMs: Long = Long.MAX_VALUE): MatchResult {
        // The first embedding always seeds "s1" whatever its length, and reports similarity 0.
        if (clusters.isEmpty()) return MatchResult(spawn(embedding), 0f)

        // Closest existing cluster by cosine similarity.
        var bestIndex = 0
        var bestSimilarity = cosineSimilarity(embedding, clusters[0].centroid)
        for (i in 1 until clusters.size) {
            val sim = cosineSimilarity(embedding, clusters[i].centroid)
            // Strict comparison: on a tie the earlier, older cluster wins.
            if (sim > bestSimilarity) {
                bestIndex = i
                bestSimilarity = sim
            }
        }

        // Not confident enough to join an existing cluster and still have room: may spawn a new
        // speaker, but only for a chunk long enough to be a real voice rather than a blip.
        if (bestSimilarity < joinThreshold && clusters.size < maxSpeakers && durationMs >= minSpawnMs) {
            // A new cluster reports similarity 0, not its best score against existing clusters.
            return MatchResult(spawn(embedding), 0f)
        }

        // When clusters are full or the chunk is shorter than minSpawnMs, the chunk joins the
        // nearest cluster even below joinThreshold.
        update(clusters[bestIndex], embedding)
        return MatchResult(clusters[bestIndex].id, bestSimilarity)
    }

    private fun spawn(embedding: FloatArray): String {
        // Clusters are never removed, so ids run s1, s2, … in spawn order and are never reused.
        val id = "s${clusters.size + 1}"
        // The copy keeps later centroid updates from changing the caller's array.
        clusters += Cluster(id, embedding.copyOf(), 1)
        return id
    }

    private fun update(cluster: Cluster, embedding: FloatArray) {
        val n = cluster.count + 1
        val centroid = cluster.centroid
        for (i in centroid.indices) {
            // Running mean: a centroid of 0.2 with count 1 plus 0.6 gives n=2 and 0.2 + 0.4/2 =
            // 0.4. The embedding must be at least as long as the centroid.
            centroid[i] += (embedding[i] - centroid[i]) / n
        }
        cluster.count = n
    }

    private class Cluster(val id: String, var centroid: FloatArray, var count: Int)

    companion object {
        // Minimum cosine similarity for a chunk to join an existing cluster.
        const val JOIN_THRESHOLD = 0.32f

        // Upper bound on the number of clusters.
        const val MAX_SPEAKERS = 10

        // Only a segment this long may mint a brand-new speaker; anything shorter is assigned
        // to the nearest existing cluster, so a transient noise can't create a phantom speaker.
        const val MIN_SPAWN_MS = 800L

        /**
         * Creates an [OnlineClusterMatcher] that embeds each chunk with [extractor], using a
         * fresh stream per chunk that is released after use.
         */
        fun create(
            extractor: SpeakerEmbeddingExtractor,
            joinThreshold: Float = JOIN_THRESHOLD,
            maxSpeakers: Int = MAX_SPEAKERS,
            minSpawnMs: Long = MIN_SPAWN_MS,
            sampleRate: Int = SherpaEngines.SAMPLE_RATE,
        ): OnlineClusterMatcher {
            // Each call creates its own stream and releases it even when compute throws.
            val embed: (FloatArray) -> FloatArray = { samples ->
                val stream = extractor.createStream()
                try {
                    stream.acceptWaveform(samples, sampleRate)
                    stream.inputFinished()
                    extractor.compute(stream)
                } finally {
                    stream.release()
                }
            }
            return OnlineClusterMatcher(
                embed,
                joinThreshold = joinThreshold,
                maxSpeakers = maxSpeakers,
                minSpawnMs = minSpawnMs,
            )
        }
    }
}
