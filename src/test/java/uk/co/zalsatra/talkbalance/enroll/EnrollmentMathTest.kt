/*
 * Checks the enrolment gate on net speech milliseconds, and bestCentroidSimilarity against a list
 * of stored centroids.
 */
package uk.co.zalsatra.talkbalance.enroll

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EnrollmentMathTest {

    @Test
    fun gateRejectsQuietAndShortSpeechAndPassesFiveSeconds() {
        assertTrue(gateFailure(999) is EnrollmentResult.Failure.TooQuiet)
        val short = gateFailure(4_200) as EnrollmentResult.Failure.TooShort
        assertEquals(4_200, short.netSpeechMs)
        assertTrue(short.message.contains("4.2 s"))
        assertNull(gateFailure(5_000))
    }

    @Test
    fun bestCentroidSimilarityTakesTheClosestCentroid() {
        val e = floatArrayOf(1f, 0f)
        // (2, 0) points the same way as (1, 0) and scores 1, so vector length does not count; an
        // empty centroid list scores 0.
        assertEquals(1f, bestCentroidSimilarity(e, listOf(floatArrayOf(0f, 1f), floatArrayOf(2f, 0f))), 1e-6f)
        assertEquals(0f, bestCentroidSimilarity(e, emptyList()), 0f)
    }
}
