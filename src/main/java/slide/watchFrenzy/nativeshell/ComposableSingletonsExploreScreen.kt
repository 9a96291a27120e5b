/*
 * Stores five composable list-item bodies as object vals, so each lambda is created once and
 * reused. Two are identical Loading calls, and two differ only in their header text.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared list items for the explore feed: spacer, loading placeholders and section headers.
object ComposableSingletonsExploreScreen {
  /**
   * Leaves a fixed 16dp square gap, because size sets both width and height.
   */
  internal val lambda1: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.size(16.dp))
  }

  internal val lambda2: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  internal val lambda3: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  internal val lambda4: @Composable LazyItemScope.() -> Unit = {
    DesignerHeader("Popular Designers")
  }

  internal val lambda5: @Composable LazyItemScope.() -> Unit = {
    DesignerHeader("Rising Designers")
  }
}
