/*
 * Provides the pure arithmetic behind enrolment. Speech chunks are measured in samples and
 * milliseconds, and the duration is gated into a failure or a go-ahead. The chunks are then joined
 * into one track and cut into three copied thirds. Embeddings are compared by cosine similarity or
 * averaged into a centroid, and no function keeps state between calls.
 */
package uk.co.zalsatra.talkbalance.enroll

import uk.co.zalsatra.talkbalance.audio.SpeechChunk
import kotlin.math.sqrt

/** Minimum aggregate net speech required to enrol a voice. */
internal const val MIN_NET_SPEECH_MS: Long = 5_000

/** Below this net speech is essentially nothing usable — hard error, not the thin warning. */
internal const val QUIET_FLOOR_MS: Long = 1_000

/** Total speech samples across [chunks]. */
internal fun netSpeechSamples(chunks: List<SpeechChunk>): Int =
    chunks.sumOf { it.samples.size }

/** Total speech duration in milliseconds, computed from [chunks] at [sampleRate]. */
internal fun netSpeechMs(chunks: List<SpeechChunk>, sampleRate: Int): Long =
    netSpeechSamples(chunks).toLong() * 1000L / sampleRate

/**
 * Gate the net-speech duration BEFORE any embedding work. Returns null when
 * enrollment may proceed, otherwise the matching failure:
 *  - < [QUIET_FLOOR_MS] → [EnrollmentResult.Failure.TooQuiet] (re-prompt quieter spot)
 *  - < [MIN_NET_SPEECH_MS] → [EnrollmentResult.Failure.TooShort] (thin warning)
 *  - otherwise null (enough speech).
 */
internal fun gateFailure(netSpeechMs: Long): EnrollmentResult.Failure? = when {
    // This check comes first, so anything under one second is TooQuiet rather than TooShort: 800
    // ms is TooQuiet, 4200 ms is TooShort with the text reading 4.2 s, and exactly 5000 ms passes.
    netSpeechMs < QUIET_FLOOR_MS ->
        EnrollmentResult.Failure.TooQuiet(
            "We couldn't hear enough speech. Please move somewhere quieter and speak clearly."
        )
    // The input is already truncated to whole milliseconds, so 79,999 samples at 16 kHz give 4999
    // ms and land here, while 80,000 samples give exactly 5000 ms and fall through to null.
    netSpeechMs < MIN_NET_SPEECH_MS ->
        EnrollmentResult.Failure.TooShort(
            message = "Keep talking a little longer — we need about 5 seconds of speech " +
                "(got ${"%.1f".format(netSpeechMs / 1000.0)} s).",
            netSpeechMs = netSpeechMs,
        )
    else -> null
}

/**
 * Cut points `[0, total/3, 2*total/3, total]` for splitting [total] samples into
 * three contiguous, near-even thirds (integer division; the last third absorbs the
 * remainder). Returns a 4-long array of boundary indices.
 */
internal fun thirdBoundaries(total: Int): IntArray =
    intArrayOf(0, total / 3, total * 2 / 3, total)

/**
 * Split [samples] into three contiguous segments at [thirdBoundaries]. Each
 * segment is a copy, so the embedder may consume it independently.
 */
internal fun splitIntoThirds(samples: FloatArray): List<FloatArray> {
    // For 10 samples the boundaries are [0, 3, 6, 10], which gives thirds of 3, 3 and 4 samples;
    // with fewer than 3 samples some thirds come out empty.
    val b = thirdBoundaries(samples.size)
    return listOf(
        samples.copyOfRange(b[0], b[1]),
        samples.copyOfRange(b[1], b[2]),
        samples.copyOfRange(b[2], b[3]),
    )
}

/**
 * Concatenate [chunks]' speech samples in order into ONE contiguous
 * reference track. The per-chunk boundaries are irrelevant: the three reference
 * embeddings are positional thirds of this joined clip.
 */
internal fun concatSpeech(chunks: List<SpeechChunk>): FloatArray {
    // Sizing the output from the summed chunk lengths makes the running offset end exactly at the
    // array's end, with no growth or trimming.
    val out = FloatArray(netSpeechSamples(chunks))
    var offset = 0
    for (chunk in chunks) {
        System.arraycopy(chunk.samples, 0, out, offset, chunk.samples.size)
        offset += chunk.samples.size
    }
    return out
}

/**
 * Cosine similarity of two equal-length embeddings: `dot(a,b) / (|a|*|b|)`.
 * Returns 0f if either vector has zero norm (avoids NaN).
 *
 * @throws IllegalArgumentException if [a] and [b] differ in length.
 */
internal fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
    require(a.size == b.size) { "embedding size mismatch: ${a.size} vs ${b.size}" }
    var dot = 0f
    var na = 0f
    var nb = 0f
    for (i in a.indices) {
        dot += a[i] * b[i]
        na += a[i] * a[i]
        nb += b[i] * b[i]
    }
    // A zero-length or all-zero vector gives a zero denominator, and the method returns 0f instead
    // of dividing.
    val denom = sqrt(na) * sqrt(nb)
    return if (denom == 0f) 0f else dot / denom
}

/**
 * Component-wise mean of equal-length [embeddings].
 *
 * @throws IllegalArgumentException if [embeddings] is empty or lengths differ.
 */
internal fun centroid(embeddings: Array<FloatArray>): FloatArray {
    require(embeddings.isNotEmpty()) { "cannot take the centroid of zero embeddings" }
    val dim = embeddings[0].size
    val c = FloatArray(dim)
    for (emb in embeddings) {
        require(emb.size == dim) { "embedding size mismatch: ${emb.size} vs $dim" }
        for (i in 0 until dim) c[i] += emb[i]
    }
    // The method divides once after summing to get the mean; for [1, 2] and [3, 4] the sums are
    // [4, 6] and the centroid is [2, 3].
    for (i in 0 until dim) c[i] /= embeddings.size.toFloat()
    return c
}

/** Highest [cosineSimilarity] of [embedding] against [centroids]; 0f when there are none. */
internal fun bestCentroidSimilarity(embedding: FloatArray, centroids: Collection<FloatArray>): Float =
    centroids.maxOfOrNull { cosineSimilarity(embedding, it) } ?: 0f
