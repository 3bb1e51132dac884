/*
 * Runs one AudioCapture through two start/stop cycles on the fake microphone, requiring a Samples
 * event after each start, so a stopped capture can be restarted.
 */
package uk.co.zalsatra.talkbalance.audio

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.zalsatra.talkbalance.testing.FakeMic

@RunWith(RobolectricTestRunner::class)
class AudioCaptureTest {

    @Test
    fun aStoppedCaptureDeliversAudioAgainAfterTheNextStart() = runBlocking {
        FakeMic.install()
        val capture = AudioCapture()
        repeat(2) {
            capture.start()
            // The timeout fails the test instead of hanging if no audio arrives.
            assertTrue(withTimeout(5_000) { capture.events.receive() } is AudioEvent.Samples)
            capture.stop()
            // Drains what was buffered, as a consumer does, until the stream ends.
            for (event in capture.events) Unit
        }
    }
}
