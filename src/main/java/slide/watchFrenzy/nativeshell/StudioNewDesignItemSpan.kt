/*
 * Adapts a per-item span lambda to an index-only function by looking up the item at that index.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class StudioNewDesignItemSpan<T>(
  private val span: LazyGridItemSpanScope.(Int, T)->GridItemSpan,
  private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * An index outside items throws.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
