/*
 * Draws one filter chip for the (value, label) pair at a given index. The chip shows as selected
 * when the shared features set holds that value. Its click handler is a FeatureToggle built from
 * the same MutableState holders this class was given, so the toggle and the caller share that
 * search state.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

// Renders one feature filter chip per (value, label) pair in the search screen's chip row.
class SearchScreenChipItem(
    private val items: List<kotlin.Pair<String, String>>,
    private val context: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val features: MutableState<Set<String>>,
    private val query: MutableState<String>,
    private val color: MutableState<String?>,
    private val recents: MutableState<List<String>>,
    private val shown: MutableState<Triple<String, Set<String>, String?>?>,
    private val editing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items; get throws for any index outside it.
        val item: kotlin.Pair<String, String> = this.items.get(i)
        val value: String = item.component1()
        val label: String = item.component2()
        // Reading features.value during composition makes the chip recompose whenever the set
        // changes.
        val selected: Boolean = this.features.value.contains(value)
        // The toggle is rebuilt only when value, context, keyboard or focusManager changes. The
        // state holders are not keys, so passing a different holder instance keeps the old toggle.
        val onFeatureToggle: Function0<Unit> = remember(
            value,
            this.context,
            this.keyboard,
            this.focusManager
        ) {
            FeatureToggle(
                value,
                this.features,
                this.query,
                this.context,
                this.keyboard,
                this.focusManager,
                this.color,
                this.recents,
                this.shown,
                this.editing,
            )
        }
        Chip(label, selected, onFeatureToggle)
    }
}
