/*
 * Builds a ConversationReport from diarised speaker segments. calculate cuts intro windows out of
 * every segment, then measures overall speech as the union of segments and each speaker's time as
 * a plain sum. It merges each speaker's segments into turns and grades confidence from the speaker
 * count and mapped coverage. The object holds no state, and its public balanceScore also supplies
 * the report's score.
 */
package uk.co.zalsatra.talkbalance.domain

import kotlin.math.ln
import kotlin.math.roundToInt

object ReportCalculator {
    fun calculate(
        durationMs: Long,
        expectedSpeakerCount: Int,
        segments: List<SpeakerSegment>,
        introWindows: List<LongRange> = emptyList(),
        mappedSpeakerIds: Set<String> = segments.map { it.speakerId }.toSet(),
        manualMappingUsed: Boolean = false,
    ): ConversationReport {
        // Both checks throw IllegalArgumentException, so callers must pass a positive duration and
        // 2 to 6 expected speakers.
        require(durationMs > 0)
        require(expectedSpeakerCount in 2..6)

        val usable = segments
            .flatMap { segment -> segment.subtractWindows(introWindows) }
            .sortedBy { it.startMs }
        // Overlapping speech counts once here: 0..1000 and 500..2000 give 2000 ms, where the
        // per-speaker sum gives 2500.
        val totalSpeech = unionDuration(usable)
        val byId = usable.groupBy { it.speakerId }
        // Overlaps are counted per speaker, so the speechShare values add up to 1 even when people
        // talk over each other.
        val totalAssigned = byId.values.sumOf { speakerDuration(it) }

        val metrics = byId.map { (id, speakerSegments) ->
            val turns = mergeTurns(speakerSegments)
            val speaking = speakerDuration(speakerSegments)
            SpeakerMetrics(
                speakerId = id,
                speakingTimeMs = speaking,
                speechShare = if (totalAssigned == 0L) 0.0 else speaking.toDouble() / totalAssigned,
                wordCount = speakerSegments.sumOf { it.wordCount },
                turnCount = turns.size,
                averageTurnMs = if (turns.isEmpty()) 0L else turns.sumOf { it.last - it.first } / turns.size,
                longestTurnMs = turns.maxOfOrNull { it.last - it.first } ?: 0L,
            )
        }.sortedByDescending { it.speakingTimeMs }

        // With the default mapping every speaker is mapped, giving 1.0. The divisor of at least 1
        // yields 0 rather than NaN when no speech remains.
        val coverage = metrics
            .filter { it.speakerId in mappedSpeakerIds }
            .sumOf { it.speakingTimeMs }
            .toDouble() / totalAssigned.coerceAtLeast(1L)
        val limitations = buildList {
            if (byId.size != expectedSpeakerCount) add("The detected speaker count does not match the group.")
            if (coverage < 0.90) add("Some speech could not be confidently assigned.")
            if (metrics.any { it.speakingTimeMs < 15_000 }) add("At least one participant had very little detected speech.")
        }
        // Branches are tried in order, so any LOW cause wins over manual mapping: three of three
        // speakers at 0.85 coverage grade MEDIUM, and at 0.70 they grade LOW.
        val confidence = when {
            byId.size != expectedSpeakerCount || coverage < 0.75 -> ConfidenceGrade.LOW
            metrics.any { it.speakingTimeMs < 15_000 } -> ConfidenceGrade.LOW
            manualMappingUsed || coverage < 0.90 -> ConfidenceGrade.MEDIUM
            else -> ConfidenceGrade.HIGH
        }
        val totalSpeechOnly = totalSpeech.coerceAtMost(durationMs)
        return ConversationReport(
            durationMs = durationMs,
            detectedSpeechMs = totalSpeechOnly,
            estimatedSilenceMs = (durationMs - totalSpeech).coerceAtLeast(0L),
            balanceScore = balanceScore(metrics.map { it.speechShare }),
            speakers = metrics,
            confidence = confidence,
            warnings = limitations,
        )
    }

    // Shannon entropy of the shares, normalised to 0..100 by the maximum entropy ln(n).
    fun balanceScore(shares: List<Double>): Int {
        // Zero shares still count in n: shares 0.5, 0.5, 0.0 give ln 2 / ln 3, about 63.
        if (shares.size < 2 || shares.sum() <= 0.0) return 0
        val entropy = -shares.filter { it > 0.0 }.sumOf { it * ln(it) }
        return (entropy * 100.0 / ln(shares.size.toDouble())).roundToInt().coerceIn(0, 100)
    }

    private fun speakerDuration(segments: List<SpeakerSegment>): Long = segments.sumOf { it.endMs - it.startMs }

    private fun mergeTurns(segments: List<SpeakerSegment>): List<LongRange> {
        val sorted = segments.sortedBy { it.startMs }
        if (sorted.isEmpty()) return emptyList()
        val turns = mutableListOf<LongRange>()
        var start = sorted.first().startMs
        var end = sorted.first().endMs
        sorted.drop(1).forEach { segment ->
            if (segment.startMs - end <= TURN_GAP_MS) {
                end = maxOf(end, segment.endMs)
            } else {
                turns += start..end
                start = segment.startMs
                end = segment.endMs
            }
        }
        turns += start..end
        return turns
    }

    private fun unionDuration(segments: List<SpeakerSegment>): Long {
        if (segments.isEmpty()) return 0L
        var total = 0L
        val sorted = segments.sortedBy { it.startMs }
        var start = sorted.first().startMs
        var end = sorted.first().endMs
        sorted.drop(1).forEach { segment ->
            if (segment.startMs <= end) {
                end = maxOf(end, segment.endMs)
            } else {
                total += end - start
                start = segment.startMs
                end = segment.endMs
            }
        }
        return total + end - start
    }

    // Cuts each window out of the segment; the remaining pieces carry no word count.
    private fun SpeakerSegment.subtractWindows(windows: List<LongRange>): List<SpeakerSegment> =
        windows.fold(listOf(this)) { remaining, window ->
            remaining.flatMap { value ->
                if (window.last <= value.startMs || window.first >= value.endMs) return@flatMap listOf(value)
                // Segment 0..5000 minus window 1000..2000 leaves 0..1000 and 2000..5000. A window
                // covering the whole segment leaves nothing.
                buildList {
                    if (window.first > value.startMs) add(value.copy(endMs = window.first, wordCount = 0))
                    if (window.last < value.endMs) add(value.copy(startMs = window.last, wordCount = 0))
                }
            }
        }

    /**
     * This is the largest gap that mergeTurns still joins, so raising it lowers turnCount.
     */
    const val TURN_GAP_MS = 1_200L
}
