// Stand-in for the sherpa-onnx class of this name: no Silero model is loaded. Each window of
// windowSize samples gets a speech probability from its energy (a logistic of its dBFS level),
// and speech runs are cut from those probabilities with the config's threshold and durations.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.exp
import kotlin.math.log10

/**
 * Energy-based voice activity detector with sherpa-onnx's queue API.
 *
 * A window is speech when its probability reaches the threshold. A run of speech ends after
 * minSilenceDuration of non-speech windows and is queued without that trailing silence, unless it
 * is shorter than minSpeechDuration. A run is also queued at the first speech window that takes it
 * to maxSpeechDuration (a pause inside it can carry it a little past), and the speech that follows
 * starts a new run. [assetManager] is unused: there is no model file.
 */
class Vad(assetManager: AssetManager, config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val rate = config.sampleRate
    private val window = silero.windowSize
    private val minSilence = (silero.minSilenceDuration * rate).toInt()
    private val minSpeech = (silero.minSpeechDuration * rate).toInt()
    private val maxSpeech = (silero.maxSpeechDuration * rate).toInt()

    private val segments = ArrayDeque<SpeechSegment>()
    private var pending = FloatArray(0)
    /** Samples taken in whole windows since construction or [reset]. */
    private var position = 0
    private var inRun = false
    /** A run that follows one cut at maxSpeechDuration is queued whatever its length. */
    private var continued = false
    private var runStart = 0
    private var speechEnd = 0
    /** The run's audio from runStart, trailing silence included. */
    private var run = FloatArray(0)
    private var runSize = 0

    /** Feeds samples; they are judged in whole windows, and a remainder waits for the next call. */
    fun acceptWaveform(samples: FloatArray) {
        val all = pending + samples
        var offset = 0
        while (all.size - offset >= window) {
            step(all, offset)
            offset += window
        }
        pending = all.copyOfRange(offset, all.size)
    }

    fun empty(): Boolean = segments.isEmpty()

    /** The oldest queued segment; it stays queued until [pop]. */
    fun front(): SpeechSegment = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    /** True while inside a speech run, including silence that has not yet ended it. */
    fun isSpeechDetected(): Boolean = inRun

    /** Queues the run in progress (subject to minSpeechDuration) and drops a part window. */
    fun flush() {
        if (inRun) endRun()
        position += pending.size
        pending = FloatArray(0)
    }

    /** Forgets all audio, runs and queued segments; sample indices start again at 0. */
    fun reset() {
        segments.clear()
        pending = FloatArray(0)
        position = 0
        inRun = false
        continued = false
        runSize = 0
    }

    /** Holds no native memory; drops the queued segments. */
    fun release() = reset()

    private fun step(samples: FloatArray, offset: Int) {
        var energy = 0.0
        for (i in offset until offset + window) energy += samples[i] * samples[i]
        val db = 10 * log10(energy / window + 1e-12)
        val probability = 1 / (1 + exp(-(db - MID_DBFS) / SLOPE_DB))
        val speech = probability >= silero.threshold
        if (speech && !inRun) {
            inRun = true
            runStart = position
            runSize = 0
        }
        if (inRun) {
            if (runSize + window > run.size) run = run.copyOf(maxOf(2 * run.size, runSize + window))
            samples.copyInto(run, runSize, offset, offset + window)
            runSize += window
        }
        position += window
        if (speech) {
            speechEnd = position
            if (speechEnd - runStart >= maxSpeech) {
                endRun()
                // The speech goes on: a new run starts after this window and is queued at any
                // length.
                inRun = true
                continued = true
                runStart = position
                runSize = 0
            }
        } else if (inRun && position - speechEnd >= minSilence) {
            endRun()
        }
    }

    private fun endRun() {
        val length = speechEnd - runStart
        if (length > 0 && (length >= minSpeech || continued)) {
            segments.addLast(SpeechSegment(runStart, run.copyOf(length)))
        }
        inRun = false
        continued = false
    }

    private companion object {
        /** dBFS level of probability 0.5; a speaking voice sits far above it, room noise below. */
        const val MID_DBFS = -45.0
        /** dB per unit of the logistic's argument: 10 dB above the midpoint gives about 0.97. */
        const val SLOPE_DB = 3.0
    }
}
