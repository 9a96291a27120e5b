/*
 * Runs when a feature chip is tapped. It adds or removes that feature code in the committed set,
 * then reruns the search through submit with the text currently in the query field. The color and
 * the recent-search states are passed along unchanged.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FeatureToggle(
    private val code: String,
    private val featuresState: MutableState<Set<String>>,
    private val queryState: MutableState<String>,
    private val context: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val colorState: MutableState<String?>,
    private val recentsState: MutableState<List<String>>,
    private val shownState: MutableState<Triple<String, Set<String>, String?>?>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This flips membership. For example, with {"a","b"} and code "b" the result is {"a"}, and
        // with code "c" it is {"a","b","c"}. A new set is assigned rather than changing the old
        // one in place, so the state sees a new value.
        featuresState.value =
            if (featuresState.value.contains(code)) featuresState.value - code
            else featuresState.value + code
        // The toggle happens before this call, so submit reads the updated feature set.
        submit(
            context = context, keyboard = keyboard, focus = focusManager,
            committed = featuresState, committedColor = colorState, recents = recentsState,
            query = queryState, shown = shownState, editing = editingState,
            typed = queryState.value,
        )
    }
}
