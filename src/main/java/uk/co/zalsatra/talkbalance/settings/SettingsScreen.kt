/*
 * Renders the settings form from SettingsViewModel's four state flows and sends every change
 * straight back through the ViewModel's setters, so the screen keeps no copy of the settings.
 * Delete all data is the only flow handled here: a tap sets deleting, which disables the button. A
 * coroutine tied to this composition then calls deleteAllData with the caller's suspend action.
 * When that returns, deleted is set and the per-store summary held in deleteResult appears.
 */
package uk.co.zalsatra.talkbalance.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import uk.co.zalsatra.talkbalance.bench.BackButton
import uk.co.zalsatra.talkbalance.data.DeleteAllResult
import uk.co.zalsatra.talkbalance.data.StoreDeletion

/**
 * Settings: nudge on/off and delay, match threshold, keep screen on, and delete all data.
 * [onBack] is wired to the top bar's navigation button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: SettingsViewModel, onDeleteAllData: suspend () -> DeleteAllResult, onBack: () -> Unit) {
    // Each flow is collected only while the lifecycle is at least started; the ViewModel's flows
    // start eagerly, so the first frame shows either the stored values or the ViewModel's
    // defaults.
    val nudgeEnabled by vm.nudgeEnabled.collectAsStateWithLifecycle()
    val nudgeSeconds by vm.nudgeSeconds.collectAsStateWithLifecycle()
    val matchThreshold by vm.matchThreshold.collectAsStateWithLifecycle()
    val keepScreenOn by vm.keepScreenOn.collectAsStateWithLifecycle()
    // Cancelled when this screen leaves composition, which also cancels a delete still running in
    // it.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var so that the state holder itself
    // can be handed to deleteAllData.
    val deleting = remember { mutableStateOf(false) }
    // deleteAllData takes a non-null result, so a placeholder fills it until [deleted] is set.
    val deleteResult = remember {
        mutableStateOf(DeleteAllResult(StoreDeletion.Success, StoreDeletion.Success, StoreDeletion.Success))
    }
    // False until the first delete returns; it gates the summary, so the placeholder all-success
    // result is never displayed.
    var deleted by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") }, navigationIcon = { BackButton(onBack) })
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SwitchRow("Nudge when one person talks long", nudgeEnabled, vm::setNudgeEnabled)
            Text("Nudge after $nudgeSeconds s")
            // 20 steps split 15..120 into 5 s increments.
            Slider(
                value = nudgeSeconds.toFloat(),
                onValueChange = { vm.setNudgeSeconds(it.roundToInt()) },
                valueRange = 15f..120f,
                steps = 20,
            )
            // Two decimals, for example a threshold of 0.42 shows as "Match threshold 0.42".
            Text("Match threshold %.2f".format(matchThreshold))
            // No steps, so the threshold moves continuously within 0.2..0.8 and every change while
            // dragging calls the setter.
            Slider(value = matchThreshold, onValueChange = vm::setMatchThreshold, valueRange = 0.2f..0.8f)
            SwitchRow("Keep screen on", keepScreenOn, vm::setKeepScreenOn)
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = !deleting.value,
                onClick = {
                    deleting.value = true
                    scope.launch {
                        // deleted is set only after this call returns, so no summary is shown
                        // while the deletion is still running.
                        deleteAllData(onDeleteAllData, deleting, deleteResult)
                        deleted = true
                    }
                },
            ) { DeleteButtonText(deleting) }
            // Names each store's outcome, so a partial failure shows which store failed and which
            // were deleted.
            if (deleted) Text(deleteResult.value.summary)
        }
    }
}

/** A label with a switch; the whole row toggles. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable makes the whole row one tap target and passes the negation of checked to
    // onCheckedChange.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // onCheckedChange is null so the switch only displays the state and a tap is handled once,
        // by the row.
        Switch(checked = checked, onCheckedChange = null)
    }
}
