/*
 * Draws one colour swatch in a lazy list of name-and-Long pairs. It works out whether this swatch
 * is selected by comparing its name with the shared colour state. It then remembers a click
 * handler built from that flag and the shared screen state, and passes everything to Swatch.
 * Reading color.value here subscribes the item to that state, so changing the colour recomposes
 * each swatch and updates its selection.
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
import androidx.compose.ui.unit.dp

class SearchScreenSwatchItem(
    private val items: List<Pair<String, Long>>,
    private val context: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val color: MutableState<String?>,
    private val query: MutableState<String>,
    private val features: MutableState<List<Feature>?>,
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
        val swatch = items[idx]
        val name = swatch.first
        val colorValue = swatch.second
        // a swatch is selected when its name is the current colour
        val selected =
            color.value ==
                    name
        // Every swatch gets the same fixed 32 dp value.
        val dp =
            32.dp
        // The selected flag is a key, so selecting or deselecting this swatch rebuilds the handler
        // with the new flag. The state holders are not keys.
        val coSwatchClick =
            remember(
                selected,
                name,
                context,
                keyboard,
                focusManager
            ) {
                SearchSwatchClick(
                    selected,
                    name,
                    color,
                    query,
                    context,
                    keyboard,
                    focusManager,
                    features,
                    recents,
                    shown,
                    editing
                )
            }
        // The Long from the pair is passed unchanged as colorValue.
        Swatch(
            name,
            colorValue,
            selected,
            dp,
            coSwatchClick
        )
    }
}
