package uk.co.zalsatra.talkbalance.data

/**
 * Outcome of an identity-storage lifecycle mutation.
 */
sealed interface StoreDeletion {
    data object Success : StoreDeletion
    data class Failed(val reason: String) : StoreDeletion
    /**
     * True only for Success; any Failed outcome reads as false.
     */
    val ok: Boolean get() = this is Success
}
