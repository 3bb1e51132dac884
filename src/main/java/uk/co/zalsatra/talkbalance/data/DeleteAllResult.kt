package uk.co.zalsatra.talkbalance.data

/**
 * Outcome of deleting all local data, one [StoreDeletion] per store, so a failure in one store
 * is reported without hiding the others.
 */
data class DeleteAllResult(
    val databaseStore: StoreDeletion,
    val settingsStore: StoreDeletion,
    val filesStore: StoreDeletion,
) {
    /** True only when every store was deleted. */
    val allSucceeded: Boolean
        get() = databaseStore.ok && settingsStore.ok && filesStore.ok

    /**
     * One line naming each store's outcome, for example
     * "database: deleted, settings: deleted, files: failed (one or more files could not be deleted)".
     */
    val summary: String
        get() = listOf(
            "database" to databaseStore,
            "settings" to settingsStore,
            "files" to filesStore,
        ).joinToString(", ") { (store, outcome) ->
            when (outcome) {
                StoreDeletion.Success -> "$store: deleted"
                is StoreDeletion.Failed -> "$store: failed (${outcome.reason})"
            }
        }
}
