/*
 * Compares embedding vectors by cosine similarity and formats benchmark results as comma-separated
 * rows and a one-line init summary.
 */
package uk.co.zalsatra.talkbalance.bench

import kotlin.math.sqrt

/** Cosine similarity of two equal-length vectors; 0 when either is the zero vector. */
fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
    // Unequal lengths throw IllegalArgumentException.
    require(a.size == b.size) { "embedding size mismatch: ${a.size} vs ${b.size}" }
    var dot = 0f
    var na = 0f
    var nb = 0f
    for (i in a.indices) {
        dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]
    }
    // For a=[1,0] and b=[1,1]: dot is 1, the denominator is 1·√2, and the result is about 0.707.
    val denom = sqrt(na) * sqrt(nb)
    return if (denom == 0f) 0f else dot / denom
}

/** `ts,segMs,inferMs,sim1,sim2,...` */
fun formatBenchCsv(ts: Long, segMs: Long, inferMs: Long, sims: List<Float?>): String =
    "$ts,$segMs,$inferMs," + sims.joinToString(",") { it?.let { v -> "%.3f".format(v) } ?: "" }

fun formatBenchInit(model: String, dim: Int, initMs: Long): String =
    "init model=$model dim=$dim initMs=$initMs"
