package uk.co.zalsatra.talkbalance.enroll

/**
 * The outcome of enrolling a single person from one recording:
 * - [Success]: the embeddings produced from the recording;
 * - [Failure.TooShort]: not enough net speech, reported in [Failure.TooShort.netSpeechMs];
 * - [Failure.TooQuiet]: the recording is too quiet to use;
 * - [Failure.Busy]: enrolment is not possible right now.
 */
sealed interface EnrollmentResult {
    /**
     * The embeddings produced from the recording. Equality, hash code and debug output are structural
     * over the array contents.
     */
    data class Success(val embeddings: Array<FloatArray>) : EnrollmentResult {
        /**
         * Data classes compare array properties by reference, so equality is redone element by
         * element; equal embedding values make equal results.
         */
        override fun equals(other: Any?): Boolean =
            other is Success &&
                embeddings.size == other.embeddings.size &&
                embeddings.indices.all { i -> embeddings[i].contentEquals(other.embeddings[i]) }

        /**
         * Must agree with equals, so it hashes array contents, folding from 1 like List.hashCode.
         */
        override fun hashCode(): Int = embeddings.fold(1) { acc, e -> 31 * acc + e.contentHashCode() }

        override fun toString() = "Success(embeddings=${embeddings.contentToString()})"
    }

    sealed interface Failure : EnrollmentResult {
        /**
         * Text every failure carries for display.
         */
        val message: String

        data class TooShort(override val message: String, val netSpeechMs: Long) : Failure

        data class TooQuiet(override val message: String) : Failure

        /** Enrolment refused while a session is still running. */
        data class Busy(
            override val message: String = "Finish the session first, then add a person.",
        ) : Failure
    }
}
