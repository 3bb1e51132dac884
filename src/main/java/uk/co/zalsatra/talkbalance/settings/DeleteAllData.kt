/*
 * Awaits the supplied deletion call, then clears the deleting flag and publishes its result into
 * Compose state.
 */
package uk.co.zalsatra.talkbalance.settings

import androidx.compose.runtime.MutableState
import uk.co.zalsatra.talkbalance.data.DeleteAllResult

internal suspend fun deleteAllData(
    onDeleteAllData: suspend () -> DeleteAllResult,
    deleting: MutableState<Boolean>,
    deleteResult: MutableState<DeleteAllResult>
) {
    val result = onDeleteAllData()
    deleting.value = false
    deleteResult.value = result
}
