package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

/** Keeps the template strip scrolled near the pager's current page. */
internal suspend fun scrollStripToPage(
    list: List<ShellApi.ShareTemplate>?,
    strip: LazyListState,
    pager: PagerState,
) {
    // Aims two items before the current page so the strip keeps some context; pages 0 and 1 both
    // go to item 0. A null or empty list skips the scroll.
    if ((list?.size ?: 0) > 0) strip.animateScrollToItem((pager.currentPage - 2).coerceAtLeast(0))
}
