package uk.co.zalsatra.talkbalance.ml

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Tracks the current lease holder for [SherpaEngines].
 *
 * The holder is a free-form owner id used to enforce exclusive ownership: only one owner may
 * hold the engines at a time.
 *
 * Thread-safe; acquire is a CAS, release only clears the holder for the current owner.
 */
class EngineLeaseHolder {

    /**
     * Null means idle; the holder only changes by compare-and-set, so at most one owner id is held
     * at a time.
     */
    private val holder = AtomicReference<String?>(null)

    /** The current owner id, or null when idle. */
    val owner: String? get() = holder.get()

    val isHeld: Boolean get() = holder.get() != null

    /**
     * Attempts to claim the engines for [owner]. Returns the [Lease] on success, or null if another
     * owner currently holds them.
     */
    fun tryAcquire(owner: String): Lease? =
        if (holder.compareAndSet(null, owner)) Lease(owner) else null

    /**
     * Handed to the caller of [tryAcquire]. [release] is idempotent for the same [Lease];
     * it only clears the holder if this lease still owns it.
     */
    inner class Lease(val owner: String) {

        private val released = AtomicBoolean(false)

        fun release() {
            // This flag makes a repeat release of one lease a no-op, even if the same owner id has
            // since acquired a newer lease.
            if (released.compareAndSet(false, true)) {
                // The holder is cleared only if it still equals this owner; otherwise it is left
                // in place.
                holder.compareAndSet(owner, null)
            }
        }
    }
}
