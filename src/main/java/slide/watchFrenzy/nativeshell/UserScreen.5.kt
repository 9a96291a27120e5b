/*
 * Builds the confirm and cancel buttons of a remove-user dialog, a round icon button, and small
 * helpers that read or write Compose state. Tapping confirm sets the shared removing flag, then
 * launches removeUser in the caller's scope. removeUser disconnects the user through the
 * application object, clears the typed input, resets the flag and calls onDone. While the flag is
 * true, both dialog buttons are disabled, so the removal cannot be started twice or dismissed
 * halfway.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the removal in the dialog's coroutine scope, then clears the typed input and finishes.
private suspend fun removeUser(
    userId: String,
    onDone: () -> Unit,
    context: Context,
    input: MutableState<String>,
    removing: MutableState<Boolean>
) {
    fun findJunonEntry(): JunonEntry? {
        return (context.applicationContext as? JunonEntry)
    }

    // The safe cast gives null when the application object is not a JunonEntry; then no disconnect
    // happens, but the input is still cleared and onDone still runs.
    val junonEntry = findJunonEntry()
    if (junonEntry != null) {
        junonEntry.disconnectUser(userId)
    }
    // These resets run only after disconnectUser returns normally.
    setInput(input, "")
    setRemoving(removing, false)
    onDone()
}

@Composable
private fun RemoveUserDialogConfirm(
    scope: CoroutineScope,
    userId: String,
    onDone: () -> Unit,
    context: Context,
    removing: MutableState<Boolean>,
    input: MutableState<String>
) {
    // Reading the flag during composition subscribes this button to it, so flipping removing
    // recomposes it with the new enabled state and label.
    val enabled = !isRemoving(removing)
    // The flag is set before launching, so the button is disabled on the next recomposition even
    // if the coroutine has not started yet.
    TextButton(
        onClick = {
            setRemoving(removing, true)
            scope.launch {
                removeUser(userId, onDone, context, input, removing)
            }
        },
        enabled = enabled,
        content = {
            Text(
                text = if (isRemoving(removing)) "Removing..." else "Remove User",
                color = Color(0xFFF87171)
            )
        }
    )
}

@Composable
private fun RemoveUserDialogCancel(onDismiss: () -> Unit, removing: MutableState<Boolean>) {
    TextButton(
        onClick = onDismiss,
        enabled = !isRemoving(removing),
        content = {
            Text(text = "Cancel")
        }
    )
}

@Composable
internal fun CircleButton(
    icon: ImageVector?,
    description: String?,
    label: String? = null,
    material: ImageVector? = null,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the 44dp circle.
    val modifier = Modifier
        .size(44.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.1f))
        .border(1.dp, Color.White.copy(alpha = 0.2f), CircleShape)
        .clickable(onClick = onClick)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
        content = {
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = description,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            } else if (material != null) {
                Icon(
                    imageVector = material,
                    contentDescription = description,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            } else if (label != null) {
                Text(
                    text = label,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    )
}

internal fun setProfile(state: MutableState<Profile>, profile: Profile) {
    state.value = profile
}

private fun setName(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readBoolean(state: State<Boolean>): Boolean {
    return state.value
}

internal fun readFloat(state: State<Float>): Float {
    return state.value
}

private fun setInput(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Called from composables, this read makes the caller recompose whenever setRemoving writes a new
 * value.
 */
private fun isRemoving(state: MutableState<Boolean>): Boolean = state.value

private fun setRemoving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
