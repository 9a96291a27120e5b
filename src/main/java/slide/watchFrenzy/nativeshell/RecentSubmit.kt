/*
 * Reruns a search from a tapped recent entry. It puts that text into the query field and calls
 * submit with the current feature, color, recent and editing states.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class RecentSubmit(
    private val recent: String,
    private val queryState: MutableState<String>,
    private val context: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val featuresState: MutableState<Set<String>>,
    private val colorState: MutableState<String?>,
    private val recentsState: MutableState<List<String>>,
    private val shownState: MutableState<Triple<String, Set<String>, String?>?>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The field is set first and the same text is passed as typed, so the search and the text
        // shown in the field are the same string.
        queryState.value = recent
        submit(
            context = context, keyboard = keyboard, focus = focusManager,
            committed = featuresState, committedColor = colorState, recents = recentsState,
            query = queryState, shown = shownState, editing = editingState,
            typed = recent,
        )
    }
}
