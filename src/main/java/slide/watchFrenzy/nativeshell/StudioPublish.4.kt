/*
 * Shows a bottom sheet for browsing a component library and picking one, with editing and deleting
 * on the user's own components. Each tab change reloads the list through StudioComponentsApi. Tag
 * chips and the filtered view are then derived from that list on every recomposition. Delete and
 * edit run through dialogs opened by setting pendingDelete or editing. On API success they patch
 * the local items list instead of reloading it, and busyId disables the affected row while the
 * call is in flight.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun StudioComponentSheet(onDismiss: () -> Unit, onPick: (StudioComponent) -> Unit) {
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf("popular") }
    var items by remember { mutableStateOf<List<StudioComponent>?>(null) }
    var query by remember { mutableStateOf("") }
    var tagFilter by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<StudioComponent?>(null) }
    var pendingDelete by remember { mutableStateOf<StudioComponent?>(null) }
    var busyId by remember { mutableStateOf<String?>(null) }
    // Changing tab restarts this effect, and items is cleared first so the spinner shows during
    // the load. The "mine" tab requests "created" with mine = true, while any other tab value is
    // passed through unchanged as the list name.
    LaunchedEffect(tab) { items = null; items = StudioComponentsApi.list(if (tab == "mine") "created" else tab, mine = tab == "mine") }
    // Tag chips come from the tags actually present in the loaded items.
    val allTags = (items ?: emptyList()).flatMap { c -> c.tags.lowercase().split(',').map { it.trim() }.filter { it.isNotEmpty() } }
        .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(12).map { it.key }
    // Query text matches the name or the raw tags string, ignoring case. The chip filter uses the
    // same lowercase, trim and split as the chips, so tags " UI, Card" become ["ui", "card"] and
    // the chip "card" matches.
    val shown = (items ?: emptyList()).filter { c ->
        (query.isBlank() || c.name.contains(query, true) || c.tags.contains(query, true)) &&
            (tagFilter == null || c.tags.lowercase().split(',').map { it.trim() }.filter { it.isNotEmpty() }.contains(tagFilter))
    }
    StudioSheet(onDismiss) {
        // Only two tabs exist, so this button flips between them and its label names the other
        // tab.
        TextButton(onClick = { tab = if (tab == "mine") "popular" else "mine" }) { Text(if (tab == "mine") "Popular" else "Mine") }
        OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the chip that is already selected sets tagFilter back to null, clearing the
            // filter.
            allTags.forEach { t ->
                TextButton(onClick = { tagFilter = if (tagFilter == t) null else t }) { Text(t) }
            }
        }
        // While items is null, shown is empty, so the spinner appears with no rows.
        if (items == null) CircularProgressIndicator()
        shown.forEach { c ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onPick runs before onDismiss. The row stays disabled while an edit or delete for
                // that component is pending.
                TextButton(enabled = busyId != c.id, onClick = { haptics.tap(); onPick(c); onDismiss() }) { Text(c.name) }
                // Edit and Delete are offered only on the "mine" tab.
                if (tab == "mine") {
                    TextButton(onClick = { editing = c }) { Text("Edit") }
                    TextButton(onClick = { pendingDelete = c }) { Text("Delete") }
                }
            }
        }
    }

    // Confirm dialog before a component is deleted.
    pendingDelete?.let { d ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete component?") },
            text = { Text("\"${d.name}\" will be removed from the component library.") },
            confirmButton = {
                TextButton(onClick = {
                    haptics.tap()
                    scope.launch {
                        busyId = d.id
                        // A failed delete leaves the list unchanged; runCatching keeps the
                        // exception from escaping, and the dialog still closes.
                        if (runCatching { StudioComponentsApi.delete(d) }.isSuccess) items = items?.filterNot { it.id == d.id }
                        busyId = null
                        pendingDelete = null
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }

    // Edit a component: rename, description and tags.
    val ed = editing
    if (ed != null) {
        // Keying on ed.id resets the fields to the component's stored values when a different
        // component is opened for editing.
        var name by remember(ed.id) { mutableStateOf(ed.name) }
        var desc by remember(ed.id) { mutableStateOf(ed.description) }
        var tags by remember(ed.id) { mutableStateOf(ed.tags) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("Edit component") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(value = desc, onValueChange = { desc = it }, label = { Text("Description") })
                    OutlinedTextField(value = tags, onValueChange = { tags = it }, label = { Text("Tags (comma-separated)") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        busyId = ed.id
                        // The local copy receives the exact strings sent, and tags are kept as
                        // typed, so the chips re-derive from the new text.
                        if (runCatching { StudioComponentsApi.edit(ed, name, desc, tags) }.isSuccess) {
                            // Reflect the rename/tags in the loaded list immediately.
                            items = items?.map { if (it.id == ed.id) it.copy(name = name, description = desc, tags = tags) else it }
                        }
                        busyId = null
                        // The dialog closes whether or not the save succeeded.
                        editing = null
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }
}
