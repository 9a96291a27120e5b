/*
 * Renders the row at a given index of a lazy list from a list of pairs, where the first element is
 * the value passed on when the row is picked and the second is the text shown. The click handler
 * is a StudioChoiceSheetPick built from the row's value together with the current value, haptics
 * and both callbacks.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row in the single-select choice sheet: the option's label, with a check mark on the current value.
 * The per-row click action is remembered so it isn't re-allocated on every recomposition.
 */
class StudioChoiceSheetItem(
    private val items: List<Pair<String, String>>,
    private val current: String,
    private val haptics: Haptics,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie in 0 until items.size, or items[i] throws IndexOutOfBoundsException.
        val item = items[i]
        val value = item.first
        val label = item.second
        // The keys cover every constructor argument, so a changed current value (say "a" becoming
        // "b") rebuilds the action instead of keeping a stale one.
        val onPickClick: () -> Unit = remember(value, current, haptics, onPick, onDismiss) {
            StudioChoiceSheetPick(value, current, haptics, onPick, onDismiss)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onPickClick)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the label all leftover width, pushing the check icon to the
            // trailing edge.
            Text(label, color = StudioPalette.foreground, fontSize = 17.sp, modifier = Modifier.weight(1f))
            // Plain string equality: with current "dark" only rows whose value is "dark" are
            // checked, and duplicates would each be checked.
            if (value == current) {
                // A null contentDescription leaves the icon unannounced by accessibility services.
                Icon(Icons.Filled.Check, contentDescription = null, tint = StudioPalette.accent)
            }
        }
    }
}
