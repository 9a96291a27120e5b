package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Span of the cell at a row index: the span function applied to the draft at that index.
 */
class StudioFacePickSpanAt(
    private val span: (LazyGridItemSpanScope, StudioDraft) -> GridItemSpan,
    private val items: List<StudioDraft>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the grid's span scope through, so the span function can read its line span to size
     * the cell, for example a full-width cell.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
