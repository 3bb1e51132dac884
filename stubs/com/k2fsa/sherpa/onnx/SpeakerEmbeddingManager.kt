// Stand-in for the sherpa-onnx class of this name (no model files): it keeps named embeddings and
// matches a new embedding by cosine similarity against the mean of each name's embeddings.
package com.k2fsa.sherpa.onnx

import kotlin.math.sqrt

/** Named speaker embeddings of width [dim]; each name is matched through its mean embedding. */
class SpeakerEmbeddingManager(private val dim: Int) {
    private val means = LinkedHashMap<String, FloatArray>()

    /** Stores [name] as the mean of [embeddings]; a name added again is replaced. */
    fun add(name: String, embeddings: Array<FloatArray>) {
        require(embeddings.isNotEmpty() && embeddings.all { it.size == dim }) {
            "speaker \"$name\" needs embeddings of width $dim"
        }
        means[name] = FloatArray(dim) { i -> embeddings.sumOf { it[i].toDouble() }.toFloat() / embeddings.size }
    }

    /** The name whose mean is most similar to [embedding], if that cosine is at least [threshold]; else "". */
    fun search(embedding: FloatArray, threshold: Float): String =
        means.entries
            .map { it.key to cosine(embedding, it.value) }
            .filter { it.second >= threshold }
            .maxByOrNull { it.second }
            ?.first
            ?: ""

    /** Whether [embedding] is at least [threshold] similar to [name]'s mean; false for an unknown name. */
    fun verify(name: String, embedding: FloatArray, threshold: Float): Boolean =
        means[name]?.let { cosine(embedding, it) >= threshold } ?: false

    /** Holds no native memory; forgets the names. */
    fun release() = means.clear()

    private fun cosine(a: FloatArray, b: FloatArray): Float {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        return if (na == 0.0 || nb == 0.0) 0f else (dot / sqrt(na * nb)).toFloat()
    }
}
