/*
 * Renders the end-of-session report from a SessionResult: a donut of talk shares, then one row per
 * speaker with swatch, share, talk time, turn count and longest monologue, then the save status
 * and a Done button. The ViewModel is looked up by the same nonce the live session used, so names,
 * renames and persist state come from the instance that ran the session. Rows and donut slices
 * come from one speaker list in the same order and are zipped back together, so each row's label
 * and colour match its slice. In discover mode, tapping a named row opens a rename field whose
 * text goes to the ViewModel.
 */
package uk.co.zalsatra.talkbalance.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.session.Mode
import uk.co.zalsatra.talkbalance.session.PersistState
import uk.co.zalsatra.talkbalance.session.SessionResult
import uk.co.zalsatra.talkbalance.session.SessionStats

/**
 * End-of-session report: per-speaker talk time, share, turns and longest monologue, the donut and
 * the save state. Reuses the session's ViewModel, so discover-mode renames re-save the session.
 */
@Composable
fun ReportScreen(
    modifier: Modifier,
    result: SessionResult,
    meta: Map<String, SessionViewModel.SpeakerMeta>,
    nonce: Int,
    onBack: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as TalkBalanceApplication
    val vm = sessionViewModel(app, nonce)
    val liveMeta by vm.displayMeta.collectAsStateWithLifecycle()
    val persist by vm.persistState.collectAsStateWithLifecycle()
    // Speaker id whose rename field is open; null hides the field.
    var editing by remember { mutableStateOf<String?>(null) }
    val discover = result.mode == Mode.DISCOVER
    // Discover names follow renames; the map handed over at the end fills any id not held.
    val names = if (discover) meta + liveMeta else meta
    // Shares are relative to summed talk time, not to the session duration, so silence does not
    // count: 30 s and 10 s of talk in a two-minute session show 75% and 25%.
    val totalMs = result.speakers.sumOf { it.talkMs }
    val slices = result.speakers.map {
        val everyoneElse = it.speakerId == SessionStats.EVERYONE_ELSE
        // The label falls back to the raw speaker id when no name is known. The colour is looked
        // up in the same merged names, so a renamed speaker keeps the colour index carried by its
        // entry.
        DonutSlice(
            label = if (everyoneElse) result.mode.everyoneElseLabel else names[it.speakerId]?.name ?: it.speakerId,
            talkMs = it.talkMs,
            color = speakerColor(it.speakerId, names),
        )
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Session report", style = MaterialTheme.typography.headlineSmall)
        Text("Duration ${formatClock(result.durationMs)}")
        Donut(slices)
        // zip pairs each stat with the slice built from it at the same index.
        result.speakers.zip(slices).forEach { (stat, slice) ->
            Column(
                modifier = Modifier.fillMaxWidth().clickable(
                    enabled = discover && stat.speakerId != SessionStats.EVERYONE_ELSE,
                ) { editing = stat.speakerId },
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Swatch(slice.color)
                    Text(slice.label, modifier = Modifier.weight(1f))
                    // With no talk at all, the share would be 0.0 / 0, which is NaN, and Kotlin's
                    // roundToInt in percent throws on NaN, so zero is shown instead.
                    Text(percent(if (totalMs > 0) stat.talkMs.toDouble() / totalMs else 0.0))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(formatClock(stat.talkMs))
                    // Only exactly one takes the singular, so zero reads "0 turns".
                    Text("${stat.turns} ${if (stat.turns == 1) "turn" else "turns"}")
                    Text("longest ${formatClock(stat.longestMonologueMs)}")
                }
            }
        }
        // Submitting clears editing, which closes the field; the text goes to vm.rename as typed.
        editing?.let { id -> RenameField { vm.rename(id, it); editing = null } }
        // Saving shows progress, Saved a confirmation, and Failed the error message with a Retry
        // that asks the ViewModel to persist again.
        when (val p = persist) {
            PersistState.Saving -> Text("Saving…")
            is PersistState.Saved -> Text("Saved")
            is PersistState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Couldn't save: ${p.message}", color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = { vm.retryPersist() }) { Text("Retry") }
            }
        }
        Button(modifier = Modifier.fillMaxWidth(), onClick = onBack) { Text("Done") }
    }
}

/** Ring of [slices], each sweeping its share of the summed talk time, from twelve o'clock. */
@Composable
private fun Donut(slices: List<DonutSlice>) {
    // Sums the slices' own talk time, so the ring always closes at 360 degrees, whatever list it
    // is given.
    val totalMs = slices.sumOf { it.talkMs }
    Canvas(Modifier.size(160.dp)) {
        // With a zero total every sweep would divide by zero, so nothing is drawn.
        if (totalMs <= 0) return@Canvas
        // The arc is inset by half the stroke on every side, so the stroke's outer edge meets the
        // canvas edge and is not clipped.
        val stroke = 28.dp.toPx()
        // drawArc measures 0 degrees at three o'clock, clockwise, so -90 starts at twelve o'clock.
        var startAngle = -90f
        slices.forEach {
            // For example, slices of 30 s and 10 s sweep 270 and 90 degrees.
            val sweep = 360f * it.talkMs / totalMs
            drawArc(
                color = it.color,
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke),
            )
            // Each slice starts where the previous one ended.
            startAngle += sweep
        }
    }
}
