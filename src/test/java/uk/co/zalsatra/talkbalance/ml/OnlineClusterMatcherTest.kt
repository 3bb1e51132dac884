/*
 * Checks OnlineClusterMatcher with embed set to the identity, so each input vector is its own
 * embedding. Close vectors join an existing speaker and a distant 800 ms chunk opens a new one.
 * Shorter chunks, or any chunk once the roster is full, join the nearest speaker.
 */
package uk.co.zalsatra.talkbalance.ml

import org.junit.Assert.assertEquals
import org.junit.Test

class OnlineClusterMatcherTest {

    private fun matcher(maxSpeakers: Int = 10) =
        OnlineClusterMatcher(embed = { it }, maxSpeakers = maxSpeakers)

    @Test
    fun joinsNearClustersAndSpawnsForDistantLongChunks() {
        val m = matcher()
        assertEquals("s1", m.assign(floatArrayOf(1f, 0f, 0f)).speakerId)
        assertEquals("s1", m.assign(floatArrayOf(0.9f, 0.1f, 0f)).speakerId)
        // A newly opened speaker comes back with 0f as its second value.
        assertEquals(MatchResult("s2", 0f), m.assign(floatArrayOf(0f, 1f, 0f), durationMs = 800))
        assertEquals(2, m.speakerCount)
    }

    @Test
    fun shortBlipsAndAFullRosterJoinTheNearestCluster() {
        val m = matcher(maxSpeakers = 2)
        m.assign(floatArrayOf(1f, 0f, 0f))
        assertEquals("s1", m.assign(floatArrayOf(0.2f, 0f, 1f), durationMs = 799).speakerId)
        m.assign(floatArrayOf(0f, 1f, 0f))
        // Two clusters is the cap, so an unlike long chunk still joins the nearer one.
        assertEquals("s2", m.assign(floatArrayOf(-0.6f, 0.2f, 0.7f)).speakerId)
        assertEquals(2, m.speakerCount)
    }
}
