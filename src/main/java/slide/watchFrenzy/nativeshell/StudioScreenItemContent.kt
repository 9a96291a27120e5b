/*
 * Renders one grid cell by taking the face at the given index and showing it as a FaceCard, with
 * press and click actions built for that face.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class StudioScreenItemContent(
    private val items: List<Face>,
    private val nav: ShellNav,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val face = items[index]
        // Keyed on nav and face, so both handlers are rebuilt only when either changes.
        val onPress = remember(nav, face) { studioFaceImageAction(nav, face) }
        val onClick = remember(nav, face) { studioFaceSpecAction(nav, face) }
        FaceCard(
            face = face,
            onPress = onPress,
            onClick = onClick,
        )
    }
}
