/*
 * Draws one face card for a grid index. Pressing the card prepares a Preview screen and clicking
 * pushes one, both built from the face, the full list and the source.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class GridItemContent(
    private val items: List<Face>,
    private val nav: ShellNav,
    private val list: List<Face>,
    private val source: GridSource,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The face comes from items, while list is passed to Preview unchanged.
        val face = items[index]
        FaceCard(
            face = face,
            onPress = { nav.prepare(ShellScreen.Preview(face, list, source)) },
            onClick = { nav.push(ShellScreen.Preview(face, list, source)) },
            null,
        )
    }
}
