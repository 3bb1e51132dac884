/*
 * Compose screen that renders BenchViewModel state and forwards every user action back to that
 * model. State is collected once at the top, and each control reads from that snapshot, so the
 * view model is the single source of truth for selection, listening, capture progress, errors and
 * log rows. Starting needs the RECORD_AUDIO permission: it is either already granted at click time
 * or requested through a launcher whose callback starts only on grant. Reference capture is
 * offered only while listening, and one capture at a time.
 */
package uk.co.zalsatra.talkbalance.bench

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Benchmark screen: model selection, listen toggle, reference capture and the logged result lines.
 * [onBack] is wired to the top bar's navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BenchScreen(onBack: () -> Unit, model: BenchViewModel = viewModel()) {
    // Lifecycle-aware collection stops updates while the screen is not at least started, and
    // recomposes on each new state.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The launcher must be registered during composition, before any click can use it; a denial
    // does nothing and shows no message.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.start()
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Benchmark diarizer models") }, navigationIcon = { BackButton(onBack) }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Card(modifier = Modifier.fillMaxWidth()) { BenchmarkHead() }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per enum entry, so adding a BenchModel value adds a chip with no change
                // here.
                BenchModel.entries.forEach { m ->
                    FilterChip(
                        selected = state.model == m,
                        onClick = { model.setModel(m) },
                        label = { Text(m.label) },
                    )
                }
            }

            if (!state.listening) {
                Button(modifier = Modifier.fillMaxWidth(), onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                        // Permission is checked at click time, so revoking it in settings routes
                        // the next tap through the request instead.
                        model.start()
                    } else {
                        audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Text("Start listening") }
            } else {
                Button(modifier = Modifier.fillMaxWidth(), onClick = {
                    model.stop()
                }) { Text("Stop") }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Three fixed slots whose index i (0, 1, 2) is what captureRef receives and what
                // refsCaptured and capturingRef are compared against.
                listOf("A", "B", "C").forEachIndexed { i, name ->
                    val captured = state.refsCaptured.getOrElse(i) { false }
                    val busy = state.capturingRef == i
                    // A negative capturingRef means no capture is running, so all three buttons
                    // disable together while any one captures.
                    OutlinedButton(
                        modifier = Modifier.weight(1f),
                        enabled = state.listening && state.capturingRef < 0,
                        onClick = { model.captureRef(i) },
                    ) {
                        // busy is tested first, so a slot being re-captured shows the progress
                        // text even if it already has a check mark.
                        val flag = when {
                            busy -> " …capturing"
                            captured -> " ✓"
                            else -> ""
                        }
                        Text("Ref $name$flag")
                    }
                }
            }

            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Column header only; rows below are shown as plain text and not parsed against
                // it.
                Text("ts,segMs,inferMs,simA,simB,simC", fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
                Text(
                    "clear",
                    modifier = Modifier.padding(start = 8.dp).clickable { model.clearLines() },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // weight(1f) gives the list the remaining height, so it scrolls while the controls
            // above stay put.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // asReversed shows the last element of state.lines at the top.
                items(state.lines.asReversed()) { row ->
                    Text(row, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
