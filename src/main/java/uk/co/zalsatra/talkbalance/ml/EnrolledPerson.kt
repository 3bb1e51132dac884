/*
 * Holds a person's id together with their enrolled speaker embedding vectors.
 */
package uk.co.zalsatra.talkbalance.ml

data class EnrolledPerson(
    val id: String,
    val embeddings: Array<FloatArray>,
)
