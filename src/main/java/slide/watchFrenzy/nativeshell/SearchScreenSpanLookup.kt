package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
public class SearchScreenSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Delegates to the per-item span so callers can size cells by content instead of by position;
     * an index past the end of items throws.
     */
    public override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan = this.span.invoke(scope, this.items.get(it))
}
