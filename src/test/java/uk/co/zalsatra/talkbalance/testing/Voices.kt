package uk.co.zalsatra.talkbalance.testing

/** Three [SyntheticVoice]s of clearly different pitch and timbre. */
object Voices {
    val ALICE = SyntheticVoice(220.0, doubleArrayOf(850.0, 1_600.0, 2_900.0, 4_000.0), seed = 1)
    val BOB = SyntheticVoice(110.0, doubleArrayOf(550.0, 1_100.0, 2_400.0, 3_400.0), seed = 2)
    val CAROL = SyntheticVoice(165.0, doubleArrayOf(400.0, 2_100.0, 2_700.0, 3_700.0), seed = 3)
}

/** [ms] of zeros at 16 kHz. */
fun silence(ms: Long): FloatArray = FloatArray((ms * 16).toInt())
