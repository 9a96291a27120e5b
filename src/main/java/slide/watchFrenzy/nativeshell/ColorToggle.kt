/*
 * Runs when a color filter is tapped. It updates the committed color, then reruns the search
 * through submit with whatever text is currently in the query field. Every piece of state comes
 * from the caller, so submit receives the same state objects the screen reads.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ColorToggle(
    private val on: Boolean,
    private val name: String,
    private val colorState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val context: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val featuresState: MutableState<Set<String>>,
    private val recentsState: MutableState<List<String>>,
    private val shownState: MutableState<Triple<String, Set<String>, String?>?>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // If this color is already selected (on), the filter is cleared to null. Otherwise this
        // color replaces any earlier one, so at most one color is kept.
        colorState.value = if (on) null else name
        // The color is set first, so submit reads the new value from committedColor.
        submit(
            context = context, keyboard = keyboard, focus = focusManager,
            committed = featuresState, committedColor = colorState, recents = recentsState,
            query = queryState, shown = shownState, editing = editingState,
            typed = queryState.value,
        )
    }
}
