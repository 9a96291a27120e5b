/*
 * Draws one row of a lazy list of query strings. The index picks a string from items, and a click
 * handler is built from that string and the screen's shared state. Both are then handed to
 * QueryRow. The MutableState holders are shared with the caller, so anything the handler writes to
 * them is visible to the rest of the screen.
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

// One QueryRow per query string in the list; the row has no secondary action.
class SearchScreenItemQuery(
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
        // The handler is rebuilt only when the string or one of the platform objects changes. The
        // state holders are not keys, so the handler keeps the holders it was first built with.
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
        QueryRow(
            item,
            qClick
        )
    }
}
