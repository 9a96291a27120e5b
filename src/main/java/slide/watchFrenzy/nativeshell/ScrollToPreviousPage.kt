/*
 * Animates the pager to the page before at, e.g. 2 to 1.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(
    pager: PagerState,
    at: Int,
) {
    pager.animateScrollToPage(at - 1)
}
