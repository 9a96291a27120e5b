/*
 * Renders one cell of a lazy grid of studio components and connects its tap, long-press menu and
 * delete confirmation to MutableState holders passed in by the caller. A tap hands the component
 * to onSelect and then runs onAction. A long press opens a dropdown kept by this cell, but only
 * while the query state reads "mine". Each menu choice closes the dropdown and writes the
 * component into editTarget or deleteTarget for the caller to act on. confirmDelete clears
 * deleteTarget, fires a warning haptic and runs deleteComponentJob on the given coroutine scope.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ticks haptics only when the value actually changes, so choosing the current option again gives
 * no feedback; the write happens either way.
 */
private fun selectOption(s: String, haptics: Haptics, state: MutableState<String>) {
    if (readQuery(state) != s) {
        haptics.tick()
    }
    writeQuery(state, s)
}

/**
 * Works as a toggle: choosing the selected value again clears it to null. For example, "a" is
 * selected, choosing "a" gives null, and choosing "a" once more gives "a".
 */
private fun toggleSelection(s: String, state: MutableState<String?>) {
    writeSelection(state, if (readSelection(state) == s) null else s)
}

@Composable
internal fun LazyGridItemScope.StudioComponentGridItem(
    list: List<StudioComponent>,
    onSelect: (StudioComponent) -> Unit,
    onAction: () -> Unit,
    state: MutableState<String>,
    editTarget: MutableState<StudioComponent?>,
    deleteTarget: MutableState<StudioComponent?>,
    i: Int
) {
    // i must be a valid index into list, or this lookup throws.
    val component = list[i]
    // Remembered per grid item, so each cell keeps its own menu-open flag across recompositions.
    val menuOpen = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Long press opens the edit/delete menu, only for "mine"
        val onLongClick: () -> Unit = {
            if (readQuery(state) == "mine") {
                setMenuOpen(menuOpen, true)
            }
        }
        val onClick: () -> Unit = {
            onSelect(component)
            onAction()
        }
        // combinedClickable on the Column makes both the thumbnail and the label respond to taps
        // and long presses.
        Column(
            modifier = Modifier.combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The aspect ratio of 1 gives a square frame; ContentScale.Fit with a black background
            // leaves black bars around thumbnails that are not square.
            AsyncImage(
                model = component.thumbnail,
                contentDescription = component.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black),
                contentScale = ContentScale.Fit
            )
            Text(
                text = component.name,
                modifier = Modifier.padding(top = 6.dp),
                color = StudioPalette.foreground,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        // Reading the state here makes this composable observe it, so setMenuOpen causes a
        // recomposition that shows or hides the dropdown.
        val menuVisible = isMenuOpen(menuOpen)
        ShellDropdownMenu(
            expanded = menuVisible,
            onDismissRequest = { setMenuOpen(menuOpen, false) },
            content = {
                ShellMenuItem(
                    text = "Edit Details",
                    icon = MenuIcons.details,
                    onClick = { onEditClick(component, menuOpen, editTarget) }
                )
                ShellMenuItem(
                    text = "Delete",
                    icon = MenuIcons.trash,
                    isDestructive = true,
                    onClick = { onDeleteClick(component, menuOpen, deleteTarget) }
                )
            }
        )
    }
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun setMenuOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Closes this cell's menu and hands the component to the caller through editTarget.
 */
private fun onEditClick(component: StudioComponent, menuOpen: MutableState<Boolean>, editTarget: MutableState<StudioComponent?>) {
    setMenuOpen(menuOpen, false)
    setEditTarget(editTarget, component)
}

private fun onDeleteClick(component: StudioComponent, menuOpen: MutableState<Boolean>, deleteTarget: MutableState<StudioComponent?>) {
    setMenuOpen(menuOpen, false)
    setDeleteTarget(deleteTarget, component)
}

private fun confirmDelete(
    haptics: Haptics,
    scope: CoroutineScope,
    deleteTarget: MutableState<StudioComponent?>,
    component: StudioComponent,
    editTarget: MutableState<StudioComponent?>,
    state2: MutableState<String>
) {
    // Clearing deleteTarget first resets the caller's pending-delete state before the deletion
    // starts.
    setDeleteTarget(deleteTarget, null)
    haptics.warning()
    // The deletion runs as a coroutine in the given scope, so this function returns at once; the
    // job also receives editTarget and state2 along with the component.
    scope.launch {
        deleteComponentJob(
            component,
            editTarget,
            state2
        )
    }
}

/**
 * Three readers with the same body, each returning the current value of the given String state.
 */
fun readText1(state: MutableState<String>): String = state.value
fun readText4(state: MutableState<String>): String = state.value
fun readText7(state: MutableState<String>): String = state.value
