/*
 * Checks that mergeOrder keeps the earlier ids first, then appends new ids by first appearance
 * without repeats. Labels and colours follow that position unless a speaker has been renamed.
 */
package uk.co.zalsatra.talkbalance.session

import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoveredSpeakerLabelsTest {

    @Test
    fun labelsAndColoursFollowFirstAppearanceAndRenamesWin() {
        val order = DiscoveredSpeakerLabels.mergeOrder(listOf("s2"), listOf("s1", "s2", "s3", "s1"))
        assertEquals(listOf("s2", "s1", "s3"), order)
        val labels = DiscoveredSpeakerLabels(order, mapOf("s3" to "Ann"))
        assertEquals(listOf("Speaker 1", "Speaker 2", "Ann"), order.map(labels::label))
        assertEquals(listOf(0, 1, 2), order.map(labels::colorIndex))
        // An id outside the order is shown as itself.
        assertEquals("s9", labels.label("s9"))
    }
}
