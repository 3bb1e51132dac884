package uk.co.zalsatra.talkbalance.audio

/**
 * The bounded-channel overflow policy for [AudioCapture], kept as pure logic apart from the
 * capture thread and microphone.
 *
 * [onDropped] is called once per frame that could not be delivered; [onDelivered] once per frame
 * that could. It signals (returns true) exactly once per *run* of consecutive drops, on reaching
 * [alertThreshold]: any delivery resets both the counter and the alert latch, so [droppedFrames]
 * keeps climbing but the alert fires again only after a fresh, sustained overload.
 */
internal class OverflowPolicy(private val alertThreshold: Int = DEFAULT_ALERT_THRESHOLD) {

    /** Total frames dropped so far; never reset. */
    var droppedFrames: Long = 0L
        /**
         * Only onDropped() increments it.
         */
        private set

    /** Length of the current run of consecutive drops; reset to zero by [onDelivered]. */
    private var consecutiveDrops = 0

    /** True once the current run (if any) has been reported; cleared by [onDelivered]. */
    private var alerted = false

    /** A frame reached the consumer: any in-progress overload is over. */
    fun onDelivered() {
        consecutiveDrops = 0
        alerted = false
    }

    /** A frame was dropped. True exactly once per run, when the run reaches [alertThreshold]. */
    fun onDropped(): Boolean {
        // The total counts every drop, including those after the alert has fired.
        droppedFrames++
        consecutiveDrops++
        if (consecutiveDrops >= alertThreshold && !alerted) {
            // Latched until the next onDelivered(). With threshold 32, drops 1–31 return false,
            // the 32nd returns true, and later drops return false. A threshold of 1 or less alerts
            // on the first drop.
            alerted = true
            return true
        }
        return false
    }

    /**
     * 32 × 100 ms = 3.2 s.
     */
    companion object {
        /** Consecutive drops before the overload is reported: ~3.2 s of audio at 100 ms/chunk. */
        const val DEFAULT_ALERT_THRESHOLD = 32
    }
}
