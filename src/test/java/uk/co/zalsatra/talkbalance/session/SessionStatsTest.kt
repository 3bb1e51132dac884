/*
 * Checks how SessionStats sums talk time and counts turns per speaker from the segments added to
 * it.
 */
package uk.co.zalsatra.talkbalance.session

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionStatsTest {

    @Test
    fun turnsCloseOnSpeakerChangeOrAGapOfOneSecond() {
        val stats = SessionStats()
        stats.add("a", 0, 1_000)
        stats.add("a", 1_999, 3_000) // gap 999 ms: same turn
        stats.add("b", 3_100, 3_600)
        stats.add("a", 3_700, 4_000)
        stats.add("a", 5_000, 5_500) // gap exactly 1 s: new turn
        val snapshot = stats.snapshot()
        // Speaker a talks 1,000 + 1,001 + 300 + 500 = 2,801 ms over the turns 0..3,000,
        // 3,700..4,000 and 5,000..5,500; the first turn, at 3,000 ms, is the longest.
        assertEquals(
            listOf(SpeakerStat("a", 2_801, 3, 3_000), SpeakerStat("b", 500, 1, 500)),
            snapshot.speakers,
        )
        assertEquals(3_301, snapshot.totalSpeechMs)
        assertEquals(5, snapshot.segments.size)
    }
}
