// Stand-in for the sherpa-onnx class of this name: no model file is loaded, so model is only a
// name; numThreads, debug and provider are accepted unused.
package com.k2fsa.sherpa.onnx

/** Speaker-embedding extractor settings as the callers pass them. */
class SpeakerEmbeddingExtractorConfig(
    val model: String,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)
