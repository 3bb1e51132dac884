package uk.co.zalsatra.talkbalance.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** Home top bar: the app title with text actions that open the bench and the settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBar(onBench: () -> Unit, onSettings: () -> Unit) {
    TopAppBar(
        title = { Text("TalkBalance") },
        actions = {
            TextButton(onClick = onBench) { Text("Bench") }
            TextButton(onClick = onSettings) { Text("Settings") }
        },
    )
}
