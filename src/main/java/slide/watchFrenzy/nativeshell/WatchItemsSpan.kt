/*
 * Turns an item-based span lambda into an index-based one that reads items[i] and keeps the
 * receiver scope. A null span stays null.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun watchItemsSpan(items: List<Any>, span: (LazyGridItemSpanScope.(Any) -> GridItemSpan)?): (LazyGridItemSpanScope.(Int) -> GridItemSpan)? =
  span?.let { s -> { i -> s(items[i]) } }
