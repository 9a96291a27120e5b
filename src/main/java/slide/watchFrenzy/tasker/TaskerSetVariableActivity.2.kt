/*
 * Shows a Compose screen where the user picks a numbered Tasker slot and types a value for it.
 * Slot and value live in remembered local state seeded from the initial arguments. Each edit to
 * either field calls onChange with both current values, so the caller always holds the latest
 * pair. onSave receives nothing and must rely on what onChange already delivered.
 */
package slide.watchFrenzy.tasker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import slide.watchFrenzy.PhoneDataPublisher

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SetVariableScreen(
    initialSlot: Int,
    initialValue: String,
    onChange: (slot: Int, value: String) -> Unit,
    onSave: () -> Unit
) {
    // remember seeds these only on first composition, so later changes to initialSlot or
    // initialValue do not reset the fields.
    var slot by remember { mutableStateOf(initialSlot) }
    var value by remember { mutableStateOf(initialValue) }
    var slotMenuOpen by remember { mutableStateOf(false) }
    // Pairs each slot number with its menu label, for example 3 becomes "Slot 3 — {tasker3}". The
    // list is built once from PhoneDataPublisher.TASKER_SLOTS.
    val slots = remember { (1..PhoneDataPublisher.TASKER_SLOTS).map { it to "Slot $it  \u2014  {tasker$it}" } }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Set Tasker variable") }) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "Pick a slot and a value. The slot's tag (e.g. {tasker1}) will read this value on the watch face.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.size(16.dp))
            ExposedDropdownMenuBox(
                expanded = slotMenuOpen,
                onExpandedChange = { slotMenuOpen = it },
            ) {
                OutlinedTextField(
                    value = slots.first { it.first == slot }.second,
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    label = { Text("Slot") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = slotMenuOpen) },
                )
                ExposedDropdownMenu(
                    expanded = slotMenuOpen,
                    onDismissRequest = { slotMenuOpen = false },
                ) {
                    slots.forEach { (n, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                slot = n; onChange(slot, value); slotMenuOpen = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.size(32.dp))
            OutlinedTextField(
                value = value,
                onValueChange = { value = it; onChange(slot, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Value") },
                placeholder = { Text("e.g. %BATTERY") },
                supportingText = {
                    Text("e.g. %BATT \u2014 Tasker substitutes the variable when the action fires, and the watch face tasker$slot slot shows the result.")
                },
                singleLine = true,
            )
            Spacer(Modifier.size(24.dp))
            // The Box fills the remaining space, and TopEnd alignment pushes the button to the
            // right edge just below the value field.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Button(
                    onClick = onSave,
                    modifier = Modifier.align(Alignment.TopEnd),
                ) {
                    Text("SAVE")
                }
            }

        }
    }
}
