package uk.co.zalsatra.talkbalance.testing

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A voice made in code, 16 kHz mono: harmonics of [pitchHz] with vibrato and jitter, shaped by
 * resonances at [formantsHz], spoken in syllables of 120-280 ms with pauses under 200 ms. Each
 * syllable moves pitch and formants a little. [speak] calls continue one seeded random sequence,
 * so every clip differs but a test run repeats.
 */
class SyntheticVoice(private val pitchHz: Double, private val formantsHz: DoubleArray, seed: Long) {
    private val random = Random(seed)

    /** [ms] of speech whose loudest sample is [amplitude]. */
    fun speak(ms: Long, amplitude: Float = 0.3f): FloatArray {
        val out = FloatArray((ms * RATE / 1000).toInt())
        val phases = DoubleArray(MAX_HARMONICS)
        var jitter = 0.0
        var i = 0
        while (i < out.size) {
            val length = (RATE * (0.12 + 0.16 * random.nextDouble())).toInt()
            val pitch = pitchHz * (1 + 0.08 * (random.nextDouble() - 0.5))
            val vowel = 1 + 0.08 * (random.nextDouble() - 0.5)
            val gains = DoubleArray(MAX_HARMONICS) { h -> gain((h + 1) * pitch / vowel) / sqrt(h + 1.0) }
            for (k in 0 until minOf(length, out.size - i)) {
                if (k % 160 == 0) jitter = 0.7 * jitter + 0.005 * (random.nextDouble() - 0.5)
                val f0 = pitch * (1 + 0.015 * sin(2 * PI * 5.5 * (i + k) / RATE) + jitter)
                var s = 0.0
                for (h in 0 until MAX_HARMONICS) {
                    if ((h + 1) * f0 > 7_500) break
                    phases[h] += 2 * PI * (h + 1) * f0 / RATE
                    s += gains[h] * sin(phases[h])
                }
                out[i + k] = (s * sin(PI * k / length)).toFloat()
            }
            i += length + (RATE * (0.02 + 0.16 * random.nextDouble())).toInt()
        }
        val peak = out.maxOf { abs(it) }
        if (peak > 0f) for (j in out.indices) out[j] *= amplitude / peak
        return out
    }

    /** Spectral envelope at [hz]: one resonance per formant over a small floor. */
    private fun gain(hz: Double): Double =
        0.02 + formantsHz.sumOf { f -> 1 / (1 + ((hz - f) / (60 + 0.06 * f)).let { it * it }) }

    private companion object {
        const val RATE = 16_000
        const val MAX_HARMONICS = 80
    }
}
