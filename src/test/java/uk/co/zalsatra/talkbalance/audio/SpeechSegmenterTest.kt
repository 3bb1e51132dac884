/*
 * Tests SpeechSegmenter against a scripted VAD that records each window fed to it and releases
 * queued segments, and tests OverflowPolicy's alert latch.
 */
package uk.co.zalsatra.talkbalance.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeechSegmenterTest {

    /** Records the windows it is fed and releases whatever segments the test queues. */
    private class ScriptedVad : VadBoundary {
        val fed = mutableListOf<FloatArray>()
        val queue = ArrayDeque<VadSegment>()
        var onFlush: List<VadSegment> = emptyList()
        /**
         * Speech counts as detected whenever the last fed window holds any nonzero sample.
         */
        override fun isSpeechDetected() = fed.lastOrNull()?.any { it != 0f } == true
        override fun acceptWaveform(samples: FloatArray) { fed += samples }
        override fun isEmpty() = queue.isEmpty()
        override fun front() = queue.first()
        override fun pop() { queue.removeFirst() }
        override fun flush() { queue.addAll(onFlush) }
    }

    @Test
    fun windowsStayContiguousAcrossCallsAndFlushPadsTheTail() {
        val vad = ScriptedVad()
        val segmenter = SpeechSegmenter(vad)
        // 300 samples are short of one 512-sample window, so nothing is fed and no chunk comes
        // back.
        assertEquals(emptyList<SpeechChunk>(), segmenter.accept(FloatArray(300) { 1f }))
        segmenter.accept(FloatArray(1000) { 2f })
        // 300 + 1000 = 1300 samples make two full windows (1024), leaving 276 pending.
        assertEquals(listOf(512, 512), vad.fed.map { it.size })
        // The first window holds the 300 leftover samples, then 212 new ones.
        assertEquals(1f, vad.fed[0][299])
        assertEquals(2f, vad.fed[0][300])
        assertTrue(segmenter.isSpeechActive.value)

        // The expected 1000–1500 ms below implies 16 samples per ms: start 16000 maps to 1000 ms,
        // and 8000 samples map to 500 ms.
        vad.onFlush = listOf(VadSegment(startSample = 16_000, samples = FloatArray(8_000)))
        val flushed = segmenter.flush()
        // The 276 pending samples are zero-padded into one more full window.
        assertEquals(512, vad.fed.last().size)
        assertEquals(0f, vad.fed.last()[276])
        assertEquals(listOf(1_000L to 1_500L), flushed.map { it.startMs to it.endMs })
        assertFalse(segmenter.isSpeechActive.value)
    }

    @Test
    fun longSegmentsSplitAtMaxChunk() {
        val vad = ScriptedVad()
        vad.queue += VadSegment(startSample = 0, samples = FloatArray(80_000))
        val chunks = SpeechSegmenter(vad).accept(FloatArray(512))
        // 80000 samples split into a 56000-sample chunk (3500 ms) and the 24000-sample rest.
        assertEquals(listOf(56_000, 24_000), chunks.map { it.samples.size })
        assertEquals(listOf(0L to 3_500L, 3_500L to 5_000L), chunks.map { it.startMs to it.endMs })
    }

    @Test
    fun overflowAlertLatchesOncePerRunOfDrops() {
        val policy = OverflowPolicy(alertThreshold = 3)
        // With a threshold of 3, the third consecutive drop alerts and the fourth does not.
        // onDelivered resets the run, so the next third drop alerts again, while droppedFrames
        // keeps counting all 7.
        assertEquals(listOf(false, false, true, false), List(4) { policy.onDropped() })
        policy.onDelivered()
        assertEquals(listOf(false, false, true), List(3) { policy.onDropped() })
        assertEquals(7L, policy.droppedFrames)
    }
}
