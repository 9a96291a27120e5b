package slide.watchFrenzy.nativeshell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/** A count that rolls to its new value: up when it grows, down when it shrinks. */
@Composable
internal fun RollingCount(value: Int, style: TextStyle, format: (Int) -> String) {
    AnimatedContent(
        targetState = value,
        transitionSpec = {
            val up = targetState > initialState
            slideInVertically { if (up) it else -it } togetherWith slideOutVertically { if (up) -it else it }
        },
        label = "RollingCount",
    ) { Text(format(it), style = style) }
}
