/*
 * Maps a grid index to the span chosen for that watch. It runs the span lambda with the grid's
 * span scope as the receiver.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class WatchItemSpan(
    private val span: LazyGridItemSpanScope.(SyncedWatch) -> GridItemSpan,
    private val items: List<SyncedWatch>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // The index must be within items, or the lookup throws.
        return scope.span(items[index])
    }
}
