/*
 * Collects pager page indices and plays a soft haptic only when the page changes during an active
 * scroll and no shift is in progress.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class PageChangeHaptics(
    private val last: Ref.IntRef,
    private val pager: PagerState,
    private val haptics: Haptics,
    private val shifting: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value != last.element && pager.isScrollInProgress && !isShifting(shifting)) haptics.soft()
        // The last page is always updated, so a suppressed change still counts as seen.
        last.element = value
    }
}
