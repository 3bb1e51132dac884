package uk.co.zalsatra.talkbalance.ml

/**
 * Returned by SherpaEngines.initialize(), which keeps it until close().
 */
data class SherpaEngineSnapshot(
    /** Embedding vector size reported by the loaded speaker-embedding model. */
    val embeddingDimension: Int,
    /** Speaker-embedding model that was loaded. */
    val embeddingModel: String,
    /** Time spent loading/constructing the engines. */
    val initializationMs: Long,
)
