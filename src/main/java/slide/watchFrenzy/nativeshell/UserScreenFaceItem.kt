/*
 * Draws the grid cell for the face at index i, padded 8dp on each side. Its card's press and click
 * both hand the navigator a Preview screen built from that face and the shown list.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class UserScreenFaceItem(
    private val items: List<Face>,
    private val nav: ShellNav,
    private val shown: List<Face>,
) {

    @Composable
    operator fun LazyGridItemScope.invoke(i: Int) {
        val face = items[i]
        Box(
            Modifier.padding(horizontal = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both lambdas are remembered on nav, face and shown, so FaceCard gets the same
            // callbacks across recompositions until one of those changes. Press goes through
            // prepare and click goes through push.
            val openFace = remember(nav, face, shown) { { nav.push(ShellScreen.Preview(face, shown)) } }
            val showFace = remember(nav, face, shown) { { nav.prepare(ShellScreen.Preview(face, shown)) } }
            FaceCard(
                face = face,
                onPress = showFace,
                onClick = openFace,
            )
        }
    }
}
