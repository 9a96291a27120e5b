/*
 * Turns a grid index into a span by passing the span scope and the device at that index to span;
 * an index outside devices throws.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SelectStepSpan13(private val span: (LazyGridItemSpanScope, OnboardDevice) -> GridItemSpan, private val devices: List<OnboardDevice>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(gridItem: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(gridItem, devices[index])
    }
}
