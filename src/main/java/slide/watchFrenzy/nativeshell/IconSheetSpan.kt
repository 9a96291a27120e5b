/*
 * Gives a lazy grid its span for each index by turning a per-item span function into an
 * index-based one.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IconSheetSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        // The index is looked up in items, so one outside the list throws.
        return span(scope, items[i])
    }
}
