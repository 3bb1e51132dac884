package uk.co.zalsatra.talkbalance.audio

/**
 * Abstraction over a short-frame audio source, so that [AudioCapture]'s run loop can be driven
 * by something other than a real `AudioRecord`.
 *
 * [open] returns an error description or null on success. [read] fills [out] with up to
 * `out.size` samples and returns the count; a negative return is a read-level error code (see
 * [AudioCapture.readErrorMessage]). [close] must be safe to call in any state, including after a
 * failed/partial [open].
 */
interface FrameSource {
    /**
     * Null means success; otherwise a human-readable failure description.
     */
    fun open(): String?
    fun read(out: ShortArray): Int
    /**
     * Must tolerate repeated calls and a failed or partial open().
     */
    fun close()
}
