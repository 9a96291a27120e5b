/*
 * Formats counts into short labels, draws a standard-sized icon and shows a confirmation dialog
 * for removing a user. The dialog enables removal only after typed confirmation, runs it in a
 * coroutine and locks dismissal while that call is pending.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Picks a suffix by magnitude; from 10,000 up to a million, integer division drops the remainder,
 * so 12,345 gives "12K". Values below 1,000, including negatives, print unchanged.
 */
internal fun Int.compact(): String = when {
    // 1,500,000 gives "1.5M"; 2,000,000 gives "2.0M", which the replace trims to "2M".
    this >= 1_000_000 -> "%.1fM".format(this / 1_000_000f).replace(".0M", "M")
    this >= 10_000 -> "${this / 1_000}K"
    // 1,500 gives "1.5K"; 1,000 gives "1.0K", trimmed to "1K".
    this >= 1_000 -> "%.1fK".format(this / 1_000f).replace(".0K", "K")
    else -> this.toString()
}

@Composable
internal fun MoreIcon(icon: androidx.compose.ui.graphics.vector.ImageVector, tint: Color = Color.White.copy(alpha = 0.8f)) =
    Icon(icon, null, Modifier.size(22.dp), tint = tint)

@Composable
internal fun RemoveUserDialog(userId: String, name: String, onDismiss: () -> Unit, onRemoved: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var confirmText by remember { mutableStateOf("") }
    // While this flag is set, both buttons are disabled, dismissal is ignored and the confirm
    // label becomes a spinner.
    var isRemoving by remember { mutableStateOf(false) }

    // Confirm enables only on an exact, case-sensitive "REMOVE". If deleteUser returns false, the
    // flag is cleared so the user can retry, and onRemoved runs only on success.
    AlertDialog(
        // Dismissal is ignored while the removal is running.
        onDismissRequest = { if (!isRemoving) onDismiss() },
        title = { Text("Remove user?") },
        text = {
            Column {
                Text("Are you sure you want to remove $name? Their items will remain visible.")
                OutlinedTextField(value = confirmText, onValueChange = { confirmText = it }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), label = { Text("Type REMOVE to confirm") }, placeholder = { Text("REMOVE") }, minLines = 3)
            }
        },
        confirmButton = { TextButton(enabled = confirmText == "REMOVE" && !isRemoving, onClick = { isRemoving = true; coroutineScope.launch { if (!UserManager.deleteUser(context = context, userId = userId)) isRemoving = false else { isRemoving = false; onRemoved() } } }) { if (isRemoving) CircularProgressIndicator(Modifier.size(18.dp), color = Theme.Primary) else Text("Remove", color = Theme.Error) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isRemoving) { Text("Cancel") } }
    )
}
