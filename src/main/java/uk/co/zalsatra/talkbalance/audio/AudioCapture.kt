package uk.co.zalsatra.talkbalance.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Live microphone capture for the audio pipeline.
 *
 * Opens an [AudioRecord] configured for 16 kHz mono PCM16, reads fixed-size chunks on a dedicated
 * urgent-audio-priority thread, converts each chunk to a normalized `FloatArray` of samples in
 * [-1.0, 1.0), and sends it to a bounded [Channel] of [AudioEvent]s. The consumer side reads
 * [events]; this class is the producer only.
 *
 * Buffer sizing: the native `AudioRecord` buffer is at least 4x the chunk size
 * (BUFFER_CHUNK_MULTIPLE), so a late poll does not overrun the buffer before the next read
 * drains it.
 *
 * When the consumer stops draining, frames are dropped and counted rather than blocking the
 * capture thread; see [OverflowPolicy].
 */
class AudioCapture(
    private val sampleRate: Int,
    private val chunkSamples: Int,
    private val channelCapacity: Int,
    private val frameSourceFactory: () -> FrameSource,
    alertThreshold: Int = OverflowPolicy.DEFAULT_ALERT_THRESHOLD,
) {

    /**
     * Convenience constructor for production: the frame source is a real AudioRecord at the given
     * rate and chunk size.
     */
    constructor(
        sampleRate: Int = SAMPLE_RATE,
        chunkSamples: Int = CHUNK_SAMPLES,
        channelCapacity: Int = 64,
    ) : this(sampleRate, chunkSamples, channelCapacity, { AudioRecordFrameSource(sampleRate, chunkSamples) })

    /**
     * Bounded channel: trySend fails when it is full instead of suspending, which offer() relies
     * on. Each [start] opens a new one, since [stop] closes it.
     */
    private var channel = Channel<AudioEvent>(channelCapacity)
    private val overflow = OverflowPolicy(alertThreshold)

    /**
     * Written by both the caller's thread and the capture thread, and read by the loop on every
     * chunk.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    val events: ReceiveChannel<AudioEvent> get() = channel

    /** True between [start] and a [stop]/[release]/self-termination. */
    val isRunning: Boolean get() = running

    /** Total frames dropped by the bounded channel so far. */
    val droppedFrameCount: Long get() = overflow.droppedFrames

    fun start() {
        // Also throws after a stop() that timed out, because that stop() leaves thread set.
        check(thread == null) { "AudioCapture.start() called while a capture thread is still active" }
        // Set before the thread starts so the loop's first check cannot see false.
        running = true
        channel = Channel(channelCapacity)
        val t = Thread({ runLoop() }, THREAD_NAME)
        t.start()
        thread = t
    }

    /**
     * Signal the capture thread to stop, close the channel, and wait up to [JOIN_TIMEOUT_MS] for
     * the thread to exit. Throws if it is still alive afterwards, leaving [thread] set so that a
     * second [start] cannot open another `AudioRecord` alongside it.
     */
    fun stop() {
        val t = thread
        running = false
        channel.close()
        // stop() without start() still closes the channel, so consumers see the stream end.
        if (t == null) return
        t.join(JOIN_TIMEOUT_MS)
        check(!t.isAlive) {
            "AudioCapture worker did not stop within 1000ms; refusing to clear state to avoid a duplicate AudioRecord on the next start()"
        }
        // Cleared only once the worker is confirmed dead.
        thread = null
    }

    /** Same as [stop]. */
    fun release() {
        stop()
    }

    private fun runLoop() {
        // setThreadPriority applies to the calling thread, so this must run on the capture thread
        // itself.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        // Built on the capture thread, giving each start() a fresh source.
        val source = frameSourceFactory()
        try {
            val openError = source.open()
            if (openError != null) {
                sendError(openError)
            } else {
                val chunk = ShortArray(chunkSamples)
                while (running) {
                    val read = source.read(chunk)
                    when {
                        // Nothing read yet; poll again.
                        read == 0 -> Unit
                        read < 0 -> {
                            // A negative count is an error code; report it and end capture.
                            sendError(readErrorMessage(read))
                            break
                        }
                        else -> offer(AudioEvent.Samples(FloatArray(read) { chunk[it] / 32768f }))
                    }
                }
            }
        } catch (c: Throwable) {
            // Route even a Throwable into an AudioEvent.Error so the consumer hears about it.
            sendError(c.message ?: c.javaClass.simpleName, c)
        } finally {
            // Close failures are swallowed so the channel still closes and running still clears.
            runCatching { source.close() }
            // Ends the stream for the consumer on self-termination too; closing an already closed
            // channel has no effect.
            channel.close()
            // Lets isRunning report self-termination; thread stays set until stop().
            running = false
        }
    }

    /**
     * Offer one event, dropping it (and counting it) instead of blocking if the consumer has
     * stopped draining.
     */
    private fun offer(event: AudioEvent) {
        if (channel.trySend(event).isSuccess) {
            overflow.onDelivered()
        } else if (overflow.onDropped()) {
            Log.w(TAG, "audio pipeline overloaded: dropped ${overflow.droppedFrames} frame(s); consumer not keeping up")
            // Not counted in droppedFrames; it is lost if the channel is still full.
            channel.trySend(
                AudioEvent.Error("Audio pipeline overloaded — some audio was dropped because the app couldn't keep up."),
            )
        }
    }

    // Deliberately ignore the trySend result: the error is best-effort — if the channel is
    // already closed the consumer needs neither the error nor a second close.
    private fun sendError(message: String, cause: Throwable? = null) {
        channel.trySend(AudioEvent.Error(message, cause))
    }

    private class AudioRecordFrameSource(
        private val sampleRate: Int,
        private val chunkSamples: Int,
    ) : FrameSource {
        private var record: AudioRecord? = null

        override fun open(): String? {
            val minBufferBytes = AudioRecord.getMinBufferSize(
                sampleRate,
                CHANNEL_CONFIG,
                ENCODING,
            )
            // A non-positive size is an error code, not a size.
            if (minBufferBytes <= 0) {
                return "AudioRecord.getMinBufferSize returned $minBufferBytes; device cannot do " +
                    "16kHz mono PCM16"
            }
            // With the defaults: 1600 × 2 × 4 = 12,800 bytes, unless the device minimum is larger.
            val bufferBytes = maxOf(
                minBufferBytes,
                chunkSamples * BYTES_PER_SAMPLE * BUFFER_CHUNK_MULTIPLE,
            )
            val opened = try {
                @Suppress("MissingPermission")
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    CHANNEL_CONFIG,
                    ENCODING,
                    bufferBytes,
                )
            } catch (t: Throwable) {
                return t.message ?: t.javaClass.simpleName
            }
            // Stored before the checks below so that close() can release it on failure.
            record = opened

            // startRecording() can throw (e.g. SecurityException); report it as an open error
            // and release the record instead of letting it escape.
            val startError = try {
                // The constructor can return an uninitialized object instead of throwing.
                if (opened.state != AudioRecord.STATE_INITIALIZED) {
                    "AudioRecord failed to initialize (state=${opened.state})"
                } else {
                    opened.startRecording()
                    if (opened.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        "AudioRecord did not enter RECORDING state after startRecording()"
                    } else {
                        null
                    }
                }
            } catch (t: Throwable) {
                t.message ?: t.javaClass.simpleName
            }
            if (startError != null) {
                // Releases the record and nulls it, so a later read() returns
                // ERROR_INVALID_OPERATION.
                close()
            }
            return startError
        }

        override fun read(out: ShortArray): Int {
            val r = record ?: return AudioRecord.ERROR_INVALID_OPERATION
            return r.read(out, 0, out.size)
        }

        override fun close() {
            record?.let {
                /**
                 * Nulled first so a repeated close() is a no-op; release() runs even if stop()
                 * throws.
                 */
                record = null
                runCatching { it.stop() }
                runCatching { it.release() }
            }
        }
    }

    companion object {
        private const val TAG = "AudioCapture"
        private const val THREAD_NAME = "audio-capture"

        // Capture format: 16 kHz mono PCM16.
        const val SAMPLE_RATE = 16_000
        /**
         * 1,600 / 16,000 = 0.1 s.
         */
        const val CHUNK_SAMPLES = 1_600 // 100 ms at 16 kHz.
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val BYTES_PER_SAMPLE = 2

        /** Native `AudioRecord` buffer headroom over one nominal chunk. */
        private const val BUFFER_CHUNK_MULTIPLE = 4

        // How long stop() waits for the capture thread to exit.
        private const val JOIN_TIMEOUT_MS = 1_000L

        internal fun readErrorMessage(code: Int): String = when (code) {
            AudioRecord.ERROR_DEAD_OBJECT ->
                "AudioRecord.read: ERROR_DEAD_OBJECT (microphone likely taken by another app or a call)"
            AudioRecord.ERROR_INVALID_OPERATION -> "AudioRecord.read: ERROR_INVALID_OPERATION"
            AudioRecord.ERROR_BAD_VALUE -> "AudioRecord.read: ERROR_BAD_VALUE"
            AudioRecord.ERROR -> "AudioRecord.read: ERROR"
            else -> "AudioRecord.read failed with code $code"
        }
    }
}
