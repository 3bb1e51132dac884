package uk.co.zalsatra.talkbalance.session

/** Where saving a finished session stands. */
sealed interface PersistState {
    /** A save is pending or in flight. */
    data object Saving : PersistState

    /** Stored under [sessionId]. */
    data class Saved(val sessionId: Long) : PersistState

    /** The last save failed; [message] says why. A retry may follow. */
    data class Failed(val message: String) : PersistState
}
