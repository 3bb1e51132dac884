/*
 * Immutable summary of one recording: millisecond durations, a balance score, per-speaker metrics,
 * a confidence grade and warnings.
 */
package uk.co.zalsatra.talkbalance.domain

data class ConversationReport(
    val durationMs: Long,
    val detectedSpeechMs: Long,
    val estimatedSilenceMs: Long,
    val balanceScore: Int,
    val speakers: List<SpeakerMetrics>,
    val confidence: ConfidenceGrade,
    val warnings: List<String>,
)
