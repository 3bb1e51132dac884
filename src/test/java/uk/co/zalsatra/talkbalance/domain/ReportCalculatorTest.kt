/*
 * Checks ReportCalculator on small hand-built segment lists. It covers intro windows cut from
 * speech, speech and silence totals, and per-speaker time, words, turns and share. It also covers
 * the balance score, and how the confidence grade and warnings respond to a speaker-count
 * mismatch, unmapped speech and manual mapping.
 */
package uk.co.zalsatra.talkbalance.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ReportCalculatorTest {

    @Test
    fun twoSpeakerReportCutsIntroWindowsAndGradesHigh() {
        // Segment a runs 0..40,000, but the 0..10,000 intro is cut, leaving 30,000. Segment b
        // gives 20,000 + 19,000 = 39,000. Speech is therefore 69,000 and silence 120,000 − 69,000
        // = 51,000.
        val report = ReportCalculator.calculate(
            durationMs = 120_000,
            expectedSpeakerCount = 2,
            segments = listOf(
                SpeakerSegment("a", 0, 40_000, wordCount = 100),
                SpeakerSegment("b", 40_000, 60_000, wordCount = 50),
                SpeakerSegment("b", 61_000, 80_000, wordCount = 30),
            ),
            introWindows = listOf(0L..10_000L),
        )
        assertEquals(69_000, report.detectedSpeechMs)
        assertEquals(51_000, report.estimatedSilenceMs)
        // Speakers come back with b first; here b has the longer speaking time.
        val (b, a) = report.speakers
        assertEquals("b" to 39_000L, b.speakerId to b.speakingTimeMs)
        // The intro cut leaves a piece that carries no words.
        assertEquals(0, a.wordCount)
        // b's two segments 1 s apart merge into one turn (gap <= 1.2 s).
        assertEquals(1, b.turnCount)
        assertEquals(39_000.0 / 69_000, b.speechShare, 1e-9)
        // Shares of about 0.565 and 0.435 score 99.
        assertEquals(99, report.balanceScore)
        assertEquals(ConfidenceGrade.HIGH, report.confidence)
        assertEquals(emptyList<String>(), report.warnings)
    }

    @Test
    fun mismatchedCountAndThinSpeakerGiveLowConfidenceWithWarnings() {
        // Two speakers are found against three expected, and x lies outside mappedSpeakerIds; the
        // warnings come back in the order shown.
        val report = ReportCalculator.calculate(
            durationMs = 60_000,
            expectedSpeakerCount = 3,
            segments = listOf(
                SpeakerSegment("a", 0, 50_000, wordCount = 10),
                SpeakerSegment("x", 50_000, 60_000, wordCount = 1),
            ),
            mappedSpeakerIds = setOf("a"),
        )
        assertEquals(ConfidenceGrade.LOW, report.confidence)
        assertEquals(
            listOf(
                "The detected speaker count does not match the group.",
                "Some speech could not be confidently assigned.",
                "At least one participant had very little detected speech.",
            ),
            report.warnings,
        )
    }

    @Test
    fun manualMappingLowersHighToMedium() {
        val report = ReportCalculator.calculate(
            durationMs = 60_000,
            expectedSpeakerCount = 2,
            segments = listOf(SpeakerSegment("a", 0, 30_000, 1), SpeakerSegment("b", 30_000, 60_000, 1)),
            manualMappingUsed = true,
        )
        assertEquals(ConfidenceGrade.MEDIUM, report.confidence)
        // Even 30 s halves score 100, while shares of 1.0 and 0.0 score 0.
        assertEquals(100, report.balanceScore)
        assertEquals(0, ReportCalculator.balanceScore(listOf(1.0, 0.0)))
    }
}
