package uk.co.zalsatra.talkbalance.enroll

/**
 * Produces one fixed-dimension speaker-identity embedding from a clip of
 * mono PCM-float samples. Used by [EnrollmentProcessor] to turn each
 * contiguous third of the trimmed speech into a reference embedding.
 *
 * Abstracted as an interface so the orchestration (trim → gate → thirds → embed)
 * can run without a real embedding model; the production implementation wraps
 * [com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor]. Mirrors [SpeechTrimmer] in
 * shape; the difference is the output type (an embedding vector vs speech chunks).
 */
fun interface EnrollmentEmbedder {
    /** Embed [samples] (mono float PCM) into one speaker-identity vector. */
    fun embed(samples: FloatArray): FloatArray
}
