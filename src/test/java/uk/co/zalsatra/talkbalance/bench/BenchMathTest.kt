/*
 * Checks that formatBenchCsv writes similarities to three decimals and leaves null references as
 * empty columns.
 */
package uk.co.zalsatra.talkbalance.bench

import org.junit.Assert.assertEquals
import org.junit.Test

class BenchMathTest {

    @Test
    fun csvLeavesEmptyColumnsForRefsNotCaptured() {
        assertEquals("7,3000,12,0.500,,", formatBenchCsv(7, 3_000, 12, listOf(0.5f, null, null)))
    }
}
