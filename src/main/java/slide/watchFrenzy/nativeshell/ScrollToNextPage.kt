/*
 * Animates the pager to the page after at, e.g. 2 to 3.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(
    pager: PagerState,
    at: Int,
) {
    pager.animateScrollToPage(at + 1)
}
