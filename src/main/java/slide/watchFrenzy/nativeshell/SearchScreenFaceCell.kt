/*
 * Draws one FaceCard per index of items. Each card gets two remembered callbacks:
 * SearchScreenFaceOpen for onPress and SearchScreenFaceSelect for onClick.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

// Renders one face card per search result in the results grid.
class SearchScreenFaceCell(
    private val items: List<Face>,
    private val nav: ShellNav,
    private val r: List<Any?>,
    private val keyboard: SoftwareKeyboardController?,
    private val query: MutableState<String>,
    private val editing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, it: Int) {
        val face: Face = this.items.get(it)
        // Rebuilt only when nav, face or r changes.
        val onOpen: Function0<Unit> = remember(this.nav, face, this.r, { SearchScreenFaceOpen(this.nav, face, this.r) })
        // Keyed on keyboard, nav, face and r. query and editing are passed as holders but are not
        // keys.
        val onSelect: Function0<Unit> =
            remember(this.keyboard, this.nav, face, this.r) { SearchScreenFaceSelect(face, this.r, this.keyboard, this.nav, this.query, this.editing) }
        FaceCard(
            face = face,
            onPress = onOpen,
            onClick = onSelect
        )
    }
}
