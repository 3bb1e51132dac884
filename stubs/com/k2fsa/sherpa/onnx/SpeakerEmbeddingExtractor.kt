// Stand-in for the sherpa-onnx class of this name: no neural model is loaded. The embedding is
// computed from the clip's spectrum: its long-term spectral envelope (a cepstrum of the log power
// in mel-spaced bands) joined to a histogram of its pitch, so clips of one voice point the same
// way and voices of other pitch and timbre point elsewhere.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Maps a clip to a [dim]-sized speaker vector. Hann-windowed FFT frames are taken every 16 ms;
 * those within 30 dB of the loudest frame count. Their power in 40 mel-spaced triangular bands is
 * summed, turned into dB and described by cosine terms 1..16 over the bands, term j weighted by j
 * (the envelope: formants and tilt, without the level). Each voiced frame also adds its pitch,
 * from the autocorrelation, to a histogram of 30 semitone bins from 70 Hz. The two parts are
 * scaled to squared lengths 0.3 and 0.7, so the cosine of two embeddings is 0.3 x the envelope
 * cosine + 0.7 x the pitch cosine. Silence gives a zero vector. [assetManager] and [config] are
 * unused: there is no model file.
 */
class SpeakerEmbeddingExtractor(assetManager: AssetManager, config: SpeakerEmbeddingExtractorConfig) {

    fun createStream(): OnlineStream = OnlineStream()

    fun dim(): Int = DIM

    /** The embedding of everything accepted by [stream]. */
    fun compute(stream: OnlineStream): FloatArray {
        val samples = stream.samples
        val rate = stream.sampleRate
        val filters = filters(rate)
        // A clip shorter than one frame still gives one (zero-padded) frame.
        val starts = 0..maxOf(0, samples.size - FFT_SIZE) step HOP
        val frames = starts.map { bandPowers(samples, it, filters) }
        val loudest = frames.maxOf { it.sum() }
        if (loudest == 0.0) return FloatArray(DIM)
        val bands = DoubleArray(BANDS)
        val pitch = DoubleArray(PITCH_BINS)
        for ((frame, start) in frames.zip(starts)) {
            if (frame.sum() < loudest * FRAME_FLOOR) continue
            for (b in 0 until BANDS) bands[b] += frame[b]
            val semitones = 12 * log2((pitchHz(samples, start, rate) ?: continue) / PITCH_LOW_HZ)
            for (p in 0 until PITCH_BINS) pitch[p] += exp(-0.5 * ((p - semitones) / PITCH_SPREAD).pow(2))
        }
        // A floor 60 dB under the strongest band keeps near-empty bands from dominating.
        val floor = bands.max() * 1e-6
        val log = DoubleArray(BANDS) { 10 * log10(bands[it] + floor) }
        // The envelope: cosine terms 1..ENVELOPE_TERMS of the dB spectrum over the bands; term 0
        // (the level) is left out and term j is weighted by j.
        val envelope = DoubleArray(ENVELOPE_TERMS) { j ->
            (j + 1.0) * (0 until BANDS).sumOf { b -> log[b] * cos(PI * (j + 1) * (b + 0.5) / BANDS) }
        }
        return scaled(envelope, ENVELOPE_WEIGHT) + scaled(pitch, PITCH_WEIGHT)
    }

    /** Holds no native memory; nothing to free. */
    fun release() = Unit

    /** Power of the frame at [start] (zero-padded past the clip's end) through each filter. */
    private fun bandPowers(samples: FloatArray, start: Int, filters: Array<DoubleArray>): DoubleArray {
        val re = DoubleArray(FFT_SIZE) { i ->
            val s = if (start + i < samples.size) samples[start + i].toDouble() else 0.0
            s * (0.5 - 0.5 * cos(2 * PI * i / FFT_SIZE))
        }
        val im = DoubleArray(FFT_SIZE)
        fft(re, im)
        return DoubleArray(BANDS) { b ->
            var power = 0.0
            for (k in filters[b].indices) power += filters[b][k] * (re[k] * re[k] + im[k] * im[k])
            power
        }
    }

    /**
     * BANDS triangular filters over the FFT bins, centred at points evenly spaced on the mel
     * scale from LOW_HZ to HIGH_HZ, each reaching from its left neighbour's centre to its right one's.
     */
    private fun filters(sampleRate: Int): Array<DoubleArray> {
        val low = mel(LOW_HZ)
        val high = mel(minOf(HIGH_HZ, sampleRate / 2.0))
        val points = DoubleArray(BANDS + 2) { 700 * (10.0.pow((low + (high - low) * it / (BANDS + 1)) / 2595) - 1) }
        return Array(BANDS) { b ->
            DoubleArray(FFT_SIZE / 2 + 1) { k ->
                val hz = k * sampleRate.toDouble() / FFT_SIZE
                val rise = (hz - points[b]) / (points[b + 1] - points[b])
                val fall = (points[b + 2] - hz) / (points[b + 2] - points[b + 1])
                maxOf(0.0, minOf(rise, fall))
            }
        }
    }

    /**
     * The fundamental of the frame at [start] from its normalised autocorrelation over lags of
     * PITCH_LOW_HZ..PITCH_HIGH_HZ, or null when no lag reaches VOICED. Multiples of the period
     * score nearly as high as the period, so the shortest lag near the best one wins.
     */
    private fun pitchHz(samples: FloatArray, start: Int, rate: Int): Double? {
        val end = minOf(start + FFT_SIZE, samples.size)
        val lags = (rate / PITCH_HIGH_HZ).toInt()..(rate / PITCH_LOW_HZ).toInt()
        val r = DoubleArray(lags.last + 2)
        for (lag in lags) {
            var xy = 0.0
            var xx = 0.0
            var yy = 0.0
            for (i in start until end - lag) {
                xy += samples[i] * samples[i + lag]
                xx += samples[i] * samples[i]
                yy += samples[i + lag] * samples[i + lag]
            }
            r[lag] = if (xx * yy > 0) xy / sqrt(xx * yy) else 0.0
        }
        val best = r.max()
        if (best < VOICED) return null
        return rate.toDouble() / lags.first { r[it] >= 0.9 * best && r[it] >= r[it - 1] && r[it] >= r[it + 1] }
    }

    /** [v] scaled to length [weight]; a zero vector stays zero. */
    private fun scaled(v: DoubleArray, weight: Double): FloatArray {
        val norm = sqrt(v.sumOf { it * it })
        return FloatArray(v.size) { if (norm == 0.0) 0f else (weight * v[it] / norm).toFloat() }
    }

    private fun mel(hz: Double) = 2595 * log10(1 + hz / 700)

    /** In-place radix-2 FFT of a [FFT_SIZE]-long complex signal. */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var len = 2
        while (len <= n) {
            val angle = -2 * PI / len
            for (i in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k)
                    val wi = sin(angle * k)
                    val a = i + k
                    val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi
                    val xi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - xr
                    im[b] = im[a] - xi
                    re[a] += xr
                    im[a] += xi
                }
            }
            len = len shl 1
        }
    }

    private companion object {
        const val BANDS = 40
        const val FFT_SIZE = 512
        const val HOP = 256
        const val LOW_HZ = 80.0
        const val HIGH_HZ = 7600.0
        /** Frames quieter than this share of the loudest frame's power (-30 dB) are left out. */
        const val FRAME_FLOOR = 1e-3
        const val ENVELOPE_TERMS = 16
        /** Pitch histogram: one bin per semitone from PITCH_LOW_HZ, each frame spread over bins. */
        const val PITCH_BINS = 30
        const val PITCH_LOW_HZ = 70.0
        const val PITCH_HIGH_HZ = 400.0
        const val PITCH_SPREAD = 1.5
        /** Normalised autocorrelation a frame needs at its period to count as voiced. */
        const val VOICED = 0.5
        /** Squared weights sum to 1: cosine = 0.3 x envelope cosine + 0.7 x pitch cosine. */
        val ENVELOPE_WEIGHT = sqrt(0.3)
        val PITCH_WEIGHT = sqrt(0.7)
        const val DIM = ENVELOPE_TERMS + PITCH_BINS
    }
}
