package uk.co.zalsatra.talkbalance.bench

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Head card of the bench: what it does and the active model's init line. viewModel() gives the
 * same [BenchViewModel] instance that [BenchScreen] uses.
 */
@Composable
fun BenchmarkHead() {
    val model: BenchViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Capture 8 s references A/B/C, then each speech segment logs its similarity to each reference.")
        Text(
            state.initLine ?: "Model not loaded yet",
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Top bar navigation button. */
@Composable
fun BackButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("Back") }
}
