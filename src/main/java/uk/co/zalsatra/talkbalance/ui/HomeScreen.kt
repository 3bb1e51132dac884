/*
 * Lists enrolled people from a Room flow, lets the user pick one as "me", and offers an enrol
 * action plus three session starts. The pick is held as an id and resolved against the live list
 * on every recomposition. onStartSession receives the mode and, only for a Me session, the picked
 * person's id; Table needs at least one person, Me needs a resolved pick, and Discover is always
 * available.
 */
package uk.co.zalsatra.talkbalance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.session.Mode

/**
 * Home: the enrolled people, "Add person", and one start button per [Mode]. Tapping a person
 * picks them as "me" for a Me session.
 */
@Composable
fun HomeScreen(modifier: Modifier, onEnroll: () -> Unit, onStartSession: (Mode, Long?) -> Unit) {
    // The application object supplies the shared database whose person DAO feeds the list.
    val app = LocalContext.current.applicationContext as TalkBalanceApplication
    // Remembered so recomposition does not restart the Room query.
    val people by remember { app.database.personDao().observeAll() }.collectAsStateWithLifecycle(emptyList())
    // Null until a person is tapped; only the id is kept, not the entity, so later list updates
    // are picked up.
    var meId by remember { mutableStateOf<Long?>(null) }
    // Looked up in the current list, so a person deleted or merged away no longer counts as "me".
    val me = people.firstOrNull { it.id == meId }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("People", style = MaterialTheme.typography.titleMedium)
        if (people.isEmpty()) {
            Text("No one enrolled yet. Add a person to start a table session.")
        } else {
            Text("Tap a person to choose who is me.", style = MaterialTheme.typography.bodySmall)
        }
        // Each row is selectable as a whole, so tapping anywhere on it sets meId.
        people.forEach { person ->
            Row(
                modifier = Modifier.fillMaxWidth().selectable(selected = person.id == meId, onClick = { meId = person.id }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // onClick is null so the radio button only shows the selection and the row handles
                // the tap.
                RadioButton(selected = person.id == meId, onClick = null)
                // The stored palette index is turned into a colour by colorForIndex.
                Swatch(colorForIndex(person.colorIndex))
                Text(person.name)
            }
        }
        OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = onEnroll) { Text("Add person") }
        // Table matches every enrolled person by voice, so it is disabled while the list is empty.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = people.isNotEmpty(),
            onClick = { onStartSession(Mode.TABLE, null) },
        ) { Text("Table session") }
        // Discover needs no roster, so it is always enabled.
        Button(modifier = Modifier.fillMaxWidth(), onClick = { onStartSession(Mode.DISCOVER, null) }) {
            Text("Discover session")
        }
        // Enabled only when the picked id is found in the current list; the click resolves me
        // again, so a stale id cannot start a Me session.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = me != null,
            onClick = { me?.let { onStartSession(Mode.ME, it.id) } },
        ) { Text("Me session") }
    }
}
