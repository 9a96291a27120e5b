/*
 * Holds fixed composable item contents for the search list: two section titles, two centered
 * empty-state messages and one centered loading spinner. Each is a val in an object, so one lambda
 * instance per item is built once and reused on every recomposition. The LazyItemScope receiver
 * means they can only be used as item content of a lazy list.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static list items of the search screen: section titles, empty states and the loading spinner.
 */
internal object ComposableSingletonsSearchScreenKt {
    /**
     * Section header for the recent-searches group.
     */
    val lambda1387424587: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Recent searches")
    }

    /**
     * White at 0.3 alpha makes this message fainter than full-white text. fillMaxWidth is needed
     * for TextAlign.Center to center it across the row.
     */
    val lambda1529220052: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No recent searches",
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            color = Color.White.copy(alpha = 0.3f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * The Box uses the same full width and 24dp padding as the message items, so the 20dp spinner
     * sits centered in that same space.
     */
    val lambda806192215: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { ShellSpinner(Modifier.size(20.dp), Dim, 2.dp) }
    }

    /**
     * Same styling as the recent-searches message; change both together to keep the two messages
     * matching.
     */
    val lambda1979703822: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No suggestions found",
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            color = Color.White.copy(alpha = 0.3f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Section header for the watch-faces group.
     */
    val lambda21728658: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Watch faces")
    }
}
