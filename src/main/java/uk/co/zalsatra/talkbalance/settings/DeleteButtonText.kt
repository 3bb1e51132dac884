/*
 * Labels the delete button from the shared deleting flag; reading that state recomposes the text
 * whenever the flag flips.
 */
package uk.co.zalsatra.talkbalance.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DeleteButtonText(deleting: MutableState<Boolean>) {
    Text(
        if (deleting.value) "Deleting…"
        else "Delete all data"
    )
}
