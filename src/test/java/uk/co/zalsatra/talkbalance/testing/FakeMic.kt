package uk.co.zalsatra.talkbalance.testing

import android.media.AudioRecord
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The microphone under Robolectric, through ShadowAudioRecord's source provider. Each AudioRecord
 * gets its own timeline from its first read: the samples at real time (1,600 per 100 ms), then
 * zeros forever. Robolectric resets the provider after each test.
 */
object FakeMic {
    private const val RATE = 16_000

    /** Every AudioRecord created afterwards hears [samples] (16 kHz mono) from its first read. */
    fun play(samples: FloatArray) {
        val sources = Collections.synchronizedMap(WeakHashMap<AudioRecord, Paced>())
        ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { Paced(samples) } }
    }

    /** Silence only, paced like [play]. */
    fun install() = play(FloatArray(0))

    private class Paced(private val samples: FloatArray) : ShadowAudioRecord.AudioRecordSource {
        private var startNanos = 0L
        private var served = 0L

        /** Returns once the last requested sample is due, as a blocking read does. */
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (startNanos == 0L) startNanos = System.nanoTime()
            val wait = startNanos + (served + sizeInShorts) * 1_000_000_000L / RATE - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            for (i in 0 until sizeInShorts) {
                val sample = samples.getOrElse((served + i).toInt()) { 0f }
                audioData[offsetInShorts + i] = (sample * 32767).toInt().coerceIn(-32768, 32767).toShort()
            }
            served += sizeInShorts
            return sizeInShorts
        }
    }
}
