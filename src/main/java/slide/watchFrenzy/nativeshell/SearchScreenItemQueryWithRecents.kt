/*
 * Draws one query row that has two actions. It remembers a query handler built from the string and
 * the shared screen state, plus a handler built from the same string and the recents holder.
 * QueryRow receives both. Because the holders are shared with the caller, whatever either handler
 * writes shows up across the screen.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

// QueryRow with a second action bound to the recents list for the same string
class SearchScreenItemQueryWithRecents(
    private val items: List<String>,
    private val context: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val query: MutableState<String>,
    private val features: MutableState<List<Feature>?>,
    private val color: MutableState<String?>,
    private val recents: MutableState<List<String>>,
    private val shown: MutableState<String?>,
    private val editing: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        idx: Int,
        composer: Composer,
        changed1: Int
    ) {
        // An idx outside 0 until items.size throws IndexOutOfBoundsException.
        val item = items[idx]
        // Keyed on the string and the platform objects but not on the state holders, so
        // recomposing reuses this handler until one of those keys changes.
        val qClick =
            remember(
                item,
                context,
                keyboard,
                focusManager
            ) {
                SearchQueryClick(
                    item,
                    query,
                    context,
                    keyboard,
                    focusManager,
                    features,
                    color,
                    recents,
                    shown,
                    editing
                )
            }
        // This handler has its own keys, context and item, so it survives recompositions that
        // rebuild nothing else. For example, a new keyboard controller rebuilds the query handler
        // but not this one.
        val rClick =
            remember(
                context,
                item
            ) {
                SearchRecentClick(
                    context,
                    item,
                    recents
                )
            }
        // The third argument is the second action that the single-action row lacks.
        QueryRow(
            item,
            qClick,
            rClick
        )
    }
}
