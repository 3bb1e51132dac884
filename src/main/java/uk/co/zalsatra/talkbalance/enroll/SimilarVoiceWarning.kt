package uk.co.zalsatra.talkbalance.enroll

/** "Very similar voice to {name}". */
data class SimilarVoiceWarning(
    val name: String,
    val similarity: Float,
    /** Id of the matching stored person; defaults to 0. */
    val personId: Long = 0L,
) {
    /**
     * Built from name on each read, so copy(name = ...) updates it.
     */
    val message: String get() = "Very similar voice to $name"
}
