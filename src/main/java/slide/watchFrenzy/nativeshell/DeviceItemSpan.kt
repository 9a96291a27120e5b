/*
 * Gives the grid each cell's span by passing the span scope and the device at index i in items to
 * span; List.get throws for an index outside items.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class DeviceItemSpan(
    private val span: (LazyGridItemSpanScope, OnboardDevice) -> GridItemSpan,
    private val items: List<OnboardDevice>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
        override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
            return span.invoke(scope, items.get(i))
        }
    }
