package uk.co.zalsatra.talkbalance.enroll

/**
 * Warns when an enrolling voice is very close to someone already enrolled.
 *
 * Compared centroid-to-centroid using cosine similarity.
 */
object SimilarVoiceCheck {
    /** Cosine above this warns. */
    const val DEFAULT_THRESHOLD = 0.6f

    /**
     * The closest existing profile above [threshold], or null. Profiles without embeddings, or whose
     * embedding width differs from the new one, are skipped.
     */
    fun check(
        newEmbeddings: Array<FloatArray>,
        existing: List<EnrolledProfile>,
        threshold: Float = DEFAULT_THRESHOLD,
    ): SimilarVoiceWarning? {
        // No new embeddings or no stored people means nothing to compare, so no warning.
        if (newEmbeddings.isEmpty() || existing.isEmpty()) return null
        val candidate = centroid(newEmbeddings)
        // Only a similarity strictly above the threshold warns; among those, the highest wins, and
        // the earliest profile wins a tie.
        return existing
            .asSequence()
            .filter { it.embeddings.isNotEmpty() }
            .map { it to centroid(it.embeddings) }
            .filter { (_, centroid) -> centroid.size == candidate.size }
            .map { (profile, centroid) -> profile to cosineSimilarity(candidate, centroid) }
            .filter { (_, similarity) -> similarity > threshold }
            .maxByOrNull { it.second }
            ?.let { (profile, similarity) ->
                SimilarVoiceWarning(name = profile.name, similarity = similarity, personId = profile.id)
            }
    }
}
