/*
 * Picks one screen to show from remembered state. The bench and settings flags take over the whole
 * display and return early. Otherwise a Scaffold with the app bar renders one of four Screen
 * cases. Forward moves from Home bump a counter and stamp it into the new Screen, and every back
 * action returns to Home. Settings state lives in a view model built from the application's
 * repository.
 */
package uk.co.zalsatra.talkbalance.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.bench.BenchScreen
import uk.co.zalsatra.talkbalance.settings.SettingsScreen
import uk.co.zalsatra.talkbalance.settings.SettingsViewModel

/** Top-level navigation host. */
@Composable
internal fun TalkBalanceAppRoot() {
    // The cast throws if the application context is not a TalkBalanceApplication. That object
    // supplies both the settings repository and the delete-all action.
    val app = LocalContext.current.applicationContext as TalkBalanceApplication
    // viewModel returns the same SettingsViewModel across recompositions, so opening settings
    // again reuses its state.
    val settingsViewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModel.factory(app.settingsRepository),
    )
    // remember keeps these values across recompositions only, not across configuration changes.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    // Monotonic counter, bumped on each forward navigation.
    var nonce by remember { mutableStateOf(0) }
    var showBench by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // Bench is checked before settings, so it wins if both flags are set. Returning skips the
    // Scaffold and app bar entirely.
    if (showBench) {
        BenchScreen(onBack = { showBench = false })
        return
    }
    if (showSettings) {
        SettingsScreen(
            vm = settingsViewModel,
            onDeleteAllData = { app.deleteAllData() },
            onBack = { showSettings = false },
        )
        return
    }

    Scaffold(
        topBar = {
            AppBar(
                onBench = { showBench = true },
                onSettings = { showSettings = true },
            )
        },
    ) { padding ->
        val mod = Modifier.padding(padding)
        // Binding s lets the lambdas capture this screen's values. If nonce was 2, starting a
        // session sets it to 3, Report reuses 3, and the next forward move from Home gets 4.
        when (val s = screen) {
            Screen.Home -> HomeScreen(
                modifier = mod,
                onEnroll = { nonce += 1; screen = Screen.Enroll(nonce) },
                onStartSession = { mode, mePersonId ->
                    nonce += 1
                    screen = Screen.Session(mode, mePersonId, nonce)
                },
            )
            is Screen.Enroll -> EnrollScreen(
                modifier = mod,
                nonce = s.nonce,
                onBack = { screen = Screen.Home },
            )
            is Screen.Session -> SessionScreen(
                modifier = mod,
                mode = s.mode,
                mePersonId = s.mePersonId,
                nonce = s.nonce,
                onReport = { result, meta ->
                    screen = Screen.Report(result, meta, s.nonce)
                },
                onBack = { screen = Screen.Home },
            )
            is Screen.Report -> ReportScreen(
                modifier = mod,
                result = s.result,
                meta = s.meta,
                nonce = s.nonce,
                onBack = { screen = Screen.Home },
            )
        }
    }
}
