package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Per-item `span` of the segment grid `items` — maps a list index to the
 *  caller's span for the item at that index. */
internal class StudioSegmentSpanFunction(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the grid's span scope through so the caller's span can read values such as the line
     * span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
