/*
 * Collects a name and a palette colour, then starts an enrolment recording through EnrollViewModel
 * and renders its state: recording progress and mic level, processing, the saved result with an
 * optional offer to add it to an existing person, or a failure. The ViewModel is keyed by nonce,
 * so a new nonce gives a fresh one while the same nonce reuses it. Record first checks the
 * microphone permission and asks for it when missing. Leaving the screen or pressing Back aborts
 * the run, and disposal also resets the state.
 */
package uk.co.zalsatra.talkbalance.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.zalsatra.talkbalance.R
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.bench.BackButton

/**
 * Enrolment: name, colour and a 10 s recording run through [EnrollViewModel]. Leaving the screen
 * aborts a run in flight.
 */
@Composable
fun EnrollScreen(modifier: Modifier, nonce: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as TalkBalanceApplication
    // Keyed per nonce so a caller can force a fresh enrolment by changing it; the factory is fed
    // from the application's shared engines and person DAO.
    val vm: EnrollViewModel = viewModel(
        key = "enroll-$nonce",
        factory = EnrollViewModel.factory(app.sherpaEngines, app.database.personDao()),
    )
    val state by vm.state.collectAsStateWithLifecycle()
    // Held in composition only; the text field and the palette write these, and record reads them
    // when it is called.
    var name by remember { mutableStateOf("") }
    var colorIndex by remember { mutableStateOf(0) }
    // Recording and Processing both count as busy, which disables Record so a second run cannot
    // start over the first.
    val busy = state is EnrollViewModel.State.Recording || state is EnrollViewModel.State.Processing

    // Same handling as the bench: a denied request does nothing.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.record(name, colorIndex)
    }
    // abort leaves the last state in place, so reset too: returning from the bench or settings
    // reuses this ViewModel and must not find a frozen "Recording".
    DisposableEffect(vm) { onDispose { vm.abort(); vm.reset() } }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The palette index, not the colour, is kept and passed to record; a 3 dp ring marks
            // the chosen swatch, and the semantics label gives each unlabelled circle a spoken
            // name.
            SpeakerPalette.forEachIndexed { i, color ->
                Box(
                    Modifier.size(28.dp)
                        .background(color, CircleShape)
                        .then(if (i == colorIndex) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                        .selectable(selected = i == colorIndex, onClick = { colorIndex = i })
                        .semantics { contentDescription = "Colour ${i + 1}" },
                )
            }
        }
        // The permission is checked on every tap, as on the bench.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank() && !busy,
            onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                    vm.record(name, colorIndex)
                } else {
                    // The answer arrives in the launcher callback above, which starts the
                    // recording only when the permission was granted.
                    audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        ) { Text("Record") }

        // Bound to s so the smart cast exposes each state's own fields.
        when (val s = state) {
            EnrollViewModel.State.Idle -> Unit
            is EnrollViewModel.State.Recording -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Image(painterResource(R.drawable.ic_mic), contentDescription = null, modifier = Modifier.size(24.dp))
                    // Whole-number division drops the fraction, so for example 3400 ms elapsed
                    // reads as 3 s.
                    Text("Recording… ${s.elapsedMs / 1000} s / ${EnrollViewModel.RECORD_MS / 1000} s")
                }
                // Grows from 0 toward 1 as elapsedMs approaches RECORD_MS.
                LinearProgressIndicator(
                    progress = { s.elapsedMs.toFloat() / EnrollViewModel.RECORD_MS },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Mic level, 0..1.
                LinearProgressIndicator(
                    progress = { s.level },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
            EnrollViewModel.State.Processing -> Text("Processing…")
            is EnrollViewModel.State.Success -> {
                Text("Saved ${s.name}")
                // A warning carries another person's name; the button asks the ViewModel to add
                // this recording to that person instead.
                s.warning?.let { warning ->
                    Text(warning.message, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { vm.addToExistingPerson() }) { Text("Add to ${warning.name}") }
                }
                // Set after the recording has been added to an existing person, naming that
                // person.
                s.mergedIntoName?.let { Text("Added to $it") }
            }
            is EnrollViewModel.State.Failure -> {
                Text(s.message, color = MaterialTheme.colorScheme.error)
                // reset drops the failure so its message and this button disappear.
                OutlinedButton(onClick = { vm.reset() }) { Text("Try again") }
            }
        }

        // Aborts before navigating, so the run stops even before disposal runs its own abort and
        // reset.
        BackButton { vm.abort(); onBack() }
    }
}
