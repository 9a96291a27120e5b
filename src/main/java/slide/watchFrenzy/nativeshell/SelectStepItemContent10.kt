/*
 * Draws one cell of the device grid. For a given index it works out whether the scope or the index
 * changed, skips the cell when neither did, and otherwise draws a DeviceCard for the device at
 * that index, passing onPick through unchanged.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SelectStepItemContent10(private val devices: List<OnboardDevice>, private val onPick: (OnboardDevice) -> Unit) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // When the scope bits (mask 6) of changed are zero, ask the composer and record 4 if the
        // scope differs or 2 if it matches.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index uses the same scheme in mask 0x30, where 32 means changed and 16 means
        // unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when both are unchanged, bit 0x80 is set and bit 1 is clear; for example,
        // changed=128 with both unchanged gives dirty=146.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
        }
        val dev = devices[index]
        composer.startReplaceGroup(335344172)
        sourceInformation(composer, "CN(it)*340@19021L22:OnboardingScreen.kt#vf6a6n")
        DeviceCard(dev, onPick, false, composer, 0, 4)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
