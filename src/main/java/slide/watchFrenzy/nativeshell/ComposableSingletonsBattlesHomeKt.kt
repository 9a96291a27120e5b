/*
 * Defines three fixed composable lambdas, each a single lazy-list item that fills the width and is
 * padded 48 dp on every side: an error message, a centered violet spinner and an empty-state
 * message. None reads state or takes input beyond the LazyItemScope receiver, so one shared
 * instance can serve wherever that item is needed.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$BattlesHomeKt` {
    internal val `lambda$_444195820`: @Composable LazyItemScope.() -> Unit = {
        val it: Modifier = Modifier.Companion.fillMaxWidth().padding(48.dp)
        Text(
            "Couldn't load the leaderboard",
            modifier = it,
            color = Color(4294472049),
            textAlign = TextAlign.Center,
        )
    }

    /**
     * The spinner is wrapped in a Box so the padding and full width give it a fixed-height
     * centered slot rather than its own size.
     */
    internal val `lambda$1119120139`: @Composable LazyItemScope.() -> Unit = {
        val it: Modifier = Modifier.Companion.fillMaxWidth().padding(48.dp)
        Box(modifier = it, contentAlignment = Alignment.Companion.Center, content = {
            ShellSpinner(color = BattleColors.Violet400)
        })
    }

    /**
     * White at 0.4 alpha makes this empty-state message dimmer than full white text.
     */
    internal val `lambda$_1360359668`: @Composable LazyItemScope.() -> Unit = {
        val it: Modifier = Modifier.Companion.fillMaxWidth().padding(48.dp)
        Text(
            "No entries yet",
            modifier = it,
            color = Color.White.copy(alpha = 0.4f),
            textAlign = TextAlign.Center,
        )
    }
}
