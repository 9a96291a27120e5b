/*
 * Defines two fixed composable lambdas for lazy-list items: a 24 dp spinner in shellAccent,
 * centered in a full-width row padded 24 dp, and a content-free spacer.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$CategoryScreenKt` {
    internal val `lambda$694099286`: @Composable LazyItemScope.() -> Unit = {
        val it: Modifier = Modifier.Companion.fillMaxWidth().padding(24.dp)
        Box(modifier = it, contentAlignment = Alignment.Companion.Center, content = {
            ShellSpinner(modifier = Modifier.Companion.size(24.dp), color = shellAccent)
        })
    }

    /**
     * With no content, this Box's height comes only from navigationBarsPadding, so as an item it
     * reserves space equal to the navigation-bar inset.
     */
    internal val `lambda$137962431`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.Companion.navigationBarsPadding())
    }
}
