/*
 * Shows a screen for picking a watch face from the recents held by TaskerRecentsStore, reporting
 * each pick through onSelected and leaving the save step to onSave. One LaunchedEffect first fills
 * the list from the cache. It then runs a backfill on the IO dispatcher, with any exception
 * swallowed by runCatching, and re-reads the cache. The selection is an index into entries, where
 * -1 means nothing is chosen yet. A separate dark theme wrapper is provided for hosting the
 * screen.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Works in three steps: load cached entries, refresh, then render. onSelected can fire up to twice
 * at start, once after each read, before the user touches anything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChangeWatchScreen(initialWatchId: String?, onSelected: (String) -> Unit, onSave: () -> Unit) {
	val context = LocalContext.current
	val entries = remember { mutableStateOf<List<TaskerRecentsStore.Entry>>(emptyList()) }
	// Starts at -1 so Save stays disabled until some entry is selected.
	val selectedIndex = remember { mutableStateOf(-1) }
	val expanded = remember { mutableStateOf(false) }
	val loaded = remember { mutableStateOf(false) }

	LaunchedEffect(Unit) {
		// Show cached entries right away
		val cached = TaskerRecentsStore.list(context)
		if (cached.isNotEmpty()) {
			entries.value = cached
			// For cached ids [a, b, c], an initialWatchId of "c" gives index 2. A null or unknown
			// id gives -1, which becomes 0, so the first entry is selected and reported.
			selectedIndex.value = cached.indexOfFirst { it.id == initialWatchId }.let { if (it < 0) 0 else it }
			onSelected(cached[selectedIndex.value].id)
		}

		// Refresh the recents in the background
		withContext(Dispatchers.IO) { runCatching { TaskerRecentsLoader.backfillIfPossible(context) } }

		// Re-read from cache after refresh
		val refreshed = TaskerRecentsStore.list(context)
		// The list is replaced only when its length changes. A refreshed list of the same length
		// keeps the old entries and selection even if the ids differ.
		if (refreshed.size != entries.value.size) {
			val previousId = entries.value.getOrNull(selectedIndex.value)?.id
			entries.value = refreshed
			// An initial id not present in the refreshed list keeps the previously selected entry
			// by its id when it is still present.
			val target = initialWatchId ?: refreshed.firstOrNull()?.id
			var index = refreshed.indexOfFirst { it.id == target }
			// If neither id is found, selectedIndex keeps its old value and onSelected is not
			// called.
			if (index < 0) index = refreshed.indexOfFirst { it.id == previousId }
			if (index >= 0) {
				selectedIndex.value = index
				onSelected(refreshed[index].id)
			}
		}

		// Set even when the backfill threw, so the loading message gives way to the empty-list
		// hint.
		loaded.value = true
	}

	Scaffold(topBar = { TopAppBar(title = { Text("Change watch face") }) }) { padding ->
		Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			Text("Choose a watch face to switch to.", style = MaterialTheme.typography.titleMedium)
			Spacer(Modifier.height(12.dp))
			// Counts as loading only while nothing has been shown, so cached entries skip the
			// loading text.
			val loading = !loaded.value && entries.value.isEmpty()
			Text(
				if (loading) "Loading recently synced faces…" else if (entries.value.isEmpty()) "No recently synced watch faces yet — open WatchMaker, send a face to your watch, then come back." else "Recently synced watch faces:",
				style = MaterialTheme.typography.bodyMedium
			)
			Spacer(Modifier.height(16.dp))

			// Uses the id when the name is null or blank, and an empty string while no entry is
			// selected.
			val currentText = entries.value.getOrNull(selectedIndex.value)?.let { it.name?.takeIf { n -> n.isNotBlank() } ?: it.id } ?: ""

			// Both the expanded flag and its updates are gated on a non-empty list, so an empty
			// list cannot open the menu.
			ExposedDropdownMenuBox(expanded = expanded.value && entries.value.isNotEmpty(), onExpandedChange = { expanded.value = it && entries.value.isNotEmpty() }) {
				OutlinedTextField(
					value = currentText,
					onValueChange = { /* read-only */ },
					modifier = Modifier.menuAnchor().fillMaxWidth(),
					label = { Text("Watch face") },
					trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
					readOnly = true,
					enabled = entries.value.isNotEmpty()
				)
				ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
					entries.value.forEachIndexed { idx, e ->
						val label = e.name?.takeIf { it.isNotBlank() } ?: e.id
						DropdownMenuItem(text = { Text(label) }, onClick = {
							selectedIndex.value = idx
							onSelected(e.id)
							expanded.value = false
						})
					}
				}
			}

			Spacer(Modifier.height(24.dp))
			Box(
				Modifier.fillMaxSize(),
				contentAlignment = Alignment.TopStart
			){
				Button(onClick = onSave, enabled = selectedIndex.value >= 0, modifier = Modifier.align(Alignment.TopEnd)) {
					Text("Save")
				}
			}

		}
	}
}

// Dark Material 3 theme with a background-colored surface
@Composable
fun WatchMakerDarkTheme(content: @Composable () -> Unit) {
	MaterialTheme(colorScheme = darkColorScheme()) {
		Surface(color = MaterialTheme.colorScheme.background) {
			content()
		}
	}
}
