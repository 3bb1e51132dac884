/*
 * Holds one enrolled voice and replaces the generated equality and hash with content-based
 * versions, so two profiles are equal and hash alike whenever their id, name and every embedding
 * component match.
 */
package uk.co.zalsatra.talkbalance.enroll

/**
 * An enrolled participant: a display [name] plus its reference [embeddings]
 * (one per third of the enrolment speech).
 *
 * [id] identifies the profile; it defaults to 0.
 */
data class EnrolledProfile(
    val name: String,
    val embeddings: Array<FloatArray>,
    val id: Long = 0,
) {
    // Generated equality would compare the arrays by reference; spell it out so
    // two profiles are equal when every embedding component matches.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnrolledProfile) return false
        if (id != other.id) return false
        if (name != other.name) return false
        // Cheap checks come first, and a differing embedding count returns before any per-array
        // comparison.
        if (embeddings.size != other.embeddings.size) return false
        for (i in embeddings.indices) {
            if (!embeddings[i].contentEquals(other.embeddings[i])) return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        var embeddingsHash = 1
        // Folds each embedding's content hash with the same 31-multiplier scheme, which keeps
        // hashCode consistent with the content-based equals.
        for (e in embeddings) embeddingsHash = 31 * embeddingsHash + e.contentHashCode()
        result = 31 * result + embeddingsHash
        return result
    }
}
