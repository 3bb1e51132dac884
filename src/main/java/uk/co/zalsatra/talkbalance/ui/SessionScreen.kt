/*
 * Runs the live session view and holds helpers the report also uses: clock and percent formatting,
 * speaker colours, the swatch and the rename field. The screen gets the ViewModel keyed by nonce
 * and starts it once RECORD_AUDIO is held or granted. It then renders from the ViewModel's phase,
 * live stats, error and display-name flows. When the phase becomes Finished, it passes the result
 * and the current names to onReport; back aborts the session before leaving. runningTurn walks the
 * segments backward to time the current speaker's turn, which drives the optional nudge.
 */
package uk.co.zalsatra.talkbalance.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.bench.BackButton
import uk.co.zalsatra.talkbalance.session.Mode
import uk.co.zalsatra.talkbalance.session.SessionResult
import uk.co.zalsatra.talkbalance.session.SessionStats
import uk.co.zalsatra.talkbalance.session.TalkSegment

/**
 * Live session: elapsed time, speech indicator, per-speaker shares, the who-spoke-when strip and
 * the nudge. Starts the session once (after the RECORD_AUDIO grant); a finished session goes to
 * [onReport] with the speakers' display metadata.
 */
@Composable
fun SessionScreen(
    modifier: Modifier,
    mode: Mode,
    mePersonId: Long?,
    nonce: Int,
    onReport: (SessionResult, Map<String, SessionViewModel.SpeakerMeta>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as TalkBalanceApplication
    val vm = sessionViewModel(app, nonce)
    val phase by vm.phase.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val meta by vm.displayMeta.collectAsStateWithLifecycle()
    // Initial values apply until the settings flows emit: screen kept on, nudge off, and a 45 s
    // threshold.
    val keepScreenOn by app.settingsRepository.keepScreenOn.collectAsStateWithLifecycle(initialValue = true)
    val nudgeEnabled by app.settingsRepository.nudgeEnabled.collectAsStateWithLifecycle(initialValue = false)
    val nudgeSeconds by app.settingsRepository.nudgeSeconds.collectAsStateWithLifecycle(initialValue = 45)
    val view = LocalView.current
    // Speaker id whose rename field is open; null hides it.
    var editing by remember { mutableStateOf<String?>(null) }

    // A denied request does nothing, as on the bench screen; the session starts only on a grant.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.start(mode, mePersonId)
    }
    // Runs once when the screen enters composition. With the permission already held it starts at
    // once; otherwise the launcher's callback starts it, but only on a grant.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            vm.start(mode, mePersonId)
        } else {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Keyed on phase, so each Finished value reports once.
    LaunchedEffect(phase) {
        (phase as? SessionViewModel.Phase.Finished)?.let { onReport(it.result, vm.displayMeta.value) }
    }
    // Re-runs when the setting changes, and onDispose first clears the flag. Leaving the screen
    // therefore always lets the display sleep again.
    DisposableEffect(view, keepScreenOn) {
        view.keepScreenOn = keepScreenOn
        onDispose { view.keepScreenOn = false }
    }
    // Aborting first stops the session from running on after the screen is gone.
    val back = { vm.abort(); onBack() }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (val p = phase) {
            SessionViewModel.Phase.Starting -> {
                Text("Starting…")
                BackButton(back)
            }
            is SessionViewModel.Phase.Failed -> {
                Text(p.message, color = MaterialTheme.colorScheme.error)
                BackButton(back)
            }
            // Finished is handed to onReport above; until the report shows, the live view stays.
            SessionViewModel.Phase.Running, is SessionViewModel.Phase.Finished -> {
                // Name lookup goes display metadata first, then the live label, then the raw id.
                fun nameOf(id: String) =
                    meta[id]?.name ?: live.speakers.find { it.speakerId == id }?.label ?: id
                // Padded minutes give, for example, "05:07".
                Text(formatClock(live.elapsedMs, padMinutes = true), style = MaterialTheme.typography.displayMedium)
                Text(if (live.isSpeechActive) "Speaking" else "Quiet")
                // With the nudge on at 45 s, the threshold is 45000 ms: a 46 s turn shows "... has
                // been talking for 46 s", while exactly 45000 ms shows nothing.
                runningTurn(live.segments)?.let { (id, turnMs) ->
                    if (nudgeEnabled && turnMs > nudgeSeconds * 1000L) {
                        Text(
                            "${nameOf(id)} has been talking for ${turnMs / 1000} s",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                Timeline(live.segments, live.elapsedMs, meta)
                // Rows are tappable for renaming only in discover mode and never for the
                // everyone-else row.
                live.speakers.forEach { s ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(
                            enabled = mode == Mode.DISCOVER && !s.isEveryoneElse,
                        ) { editing = s.speakerId },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Swatch(speakerColor(s.speakerId, meta))
                        Text(nameOf(s.speakerId), modifier = Modifier.weight(1f))
                        Text(percent(s.share))
                    }
                }
                editing?.let { id -> RenameField { vm.rename(id, it); editing = null } }
                // Stop only asks the ViewModel to finish; the Finished phase it produces triggers
                // onReport through the effect above.
                Button(modifier = Modifier.fillMaxWidth(), onClick = { vm.stop() }) { Text("Stop") }
            }
        }
        // An error shows under whichever phase is current.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * The current speaker's running turn: the last segment's speaker and the span from the start of
 * that speaker's consecutive segments (each gap under [SessionStats.TURN_GAP_MS]) to the last end.
 * Null when there are no segments.
 */
internal fun runningTurn(segments: List<TalkSegment>): Pair<String, Long>? {
    // The turn starts at the last segment's start and is pulled back segment by segment. Example:
    // A 0–2000, A 2500–4000 gives ("A", 4000) if a 500 ms gap is under TURN_GAP_MS. If a B segment
    // sits between them, it gives ("A", 1500).
    val last = segments.lastOrNull() ?: return null
    var startMs = last.startMs
    // Walks back from the second-to-last segment and stops at the first different speaker or at a
    // gap of TURN_GAP_MS or more.
    for (i in segments.size - 2 downTo 0) {
        val seg = segments[i]
        if (seg.speakerId != last.speakerId || startMs - seg.endMs >= SessionStats.TURN_GAP_MS) break
        startMs = seg.startMs
    }
    // The span includes the short gaps between merged segments, not just their spoken time.
    return last.speakerId to last.endMs - startMs
}

/** The session's ViewModel; the report reuses the one its session created (same key). */
@Composable
internal fun sessionViewModel(app: TalkBalanceApplication, nonce: Int): SessionViewModel = viewModel(
    key = "session-$nonce",
    factory = SessionViewModel.factory(
        app.sherpaEngines,
        app.database.personDao(),
        app.database.sessionDao(),
        app.settingsRepository,
    ),
)

/** "m:ss" ("mm:ss" with [padMinutes]) of a millisecond span. */
internal fun formatClock(ms: Long, padMinutes: Boolean = false): String {
    // Integer division truncates, so 125999 ms becomes 125 s and prints "2:05".
    val seconds = ms / 1000
    // Minutes are not wrapped into hours: 3700 s prints "61:40".
    val minutes = (seconds / 60).toString()
    return "${if (padMinutes) minutes.padStart(2, '0') else minutes}:${(seconds % 60).toString().padStart(2, '0')}"
}

/** A 0..1 share as a whole percent, e.g. "42%". */
internal fun percent(share: Double): String = "${(share * 100).roundToInt()}%"

/** The everyone-else grey, else the palette colour of the speaker's colour index. */
internal fun speakerColor(id: String, meta: Map<String, SessionViewModel.SpeakerMeta>): Color =
    if (id == SessionStats.EVERYONE_ELSE) EveryoneElseColor else colorForIndex(meta[id]?.colorIndex ?: 0)

/**
 * A 14 dp filled circle in the given colour, used as the speaker legend on both screens.
 */
@Composable
internal fun Swatch(color: Color) = Box(Modifier.size(14.dp).background(color, CircleShape))

/** New-name field and "Rename" button; [onRename] gets the typed text. */
@Composable
internal fun RenameField(onRename: (String) -> Unit) {
    // Starts empty when the field first enters composition.
    var text by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f),
            label = { Text("New name") },
            singleLine = true,
        )
        // Passes the text exactly as typed; no trimming or blank check happens here.
        Button(onClick = { onRename(text) }) { Text("Rename") }
    }
}

/** Who spoke when: each segment coloured by speaker across the elapsed span. */
@Composable
private fun Timeline(segments: List<TalkSegment>, elapsedMs: Long, meta: Map<String, SessionViewModel.SpeakerMeta>) {
    // The track colour fills the whole strip, so the gaps between segments show as track.
    val track = MaterialTheme.colorScheme.surfaceVariant
    // The span is the largest of elapsed time, the last segment's end and 1 ms. The 1 ms floor
    // keeps the divisions below off zero, and the segment end keeps a segment that outruns
    // elapsedMs inside the width. Example: at 300 px and a 60000 ms span, a segment from 15000 to
    // 30000 ms draws at x 75 with width 75.
    val spanMs = maxOf(elapsedMs, segments.lastOrNull()?.endMs ?: 0L, 1L).toFloat()
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        drawRect(track)
        segments.forEach { seg ->
            drawRect(
                color = speakerColor(seg.speakerId, meta),
                topLeft = Offset(size.width * seg.startMs / spanMs, 0f),
                size = Size(size.width * (seg.endMs - seg.startMs) / spanMs, size.height),
            )
        }
    }
}
