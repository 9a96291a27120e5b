/*
 * Draws one lazy-grid cell for each onboard device. The grid passes an index, and the device at
 * that index in items is drawn by DeviceCard, together with a selection callback and a flag that
 * is true when the device's id equals selected.value. The callback is a DeviceSelectFunction kept
 * in the composer's remembered slot. It is rebuilt only when context or onBack changes, so the
 * devices and selected holders it captured stay in use until then.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DeviceItemContent(
    private val items: List<OnboardDevice>,
    private val context: Context,
    private val onBack: () -> Unit,
    private val devices: MutableState<List<OnboardDevice>>,
    private val selected: MutableState<String?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

        override fun invoke(scope: LazyGridItemScope, i: Int, composer: Composer, i1: Int) {
            sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
            var i2: Int
            // Packs change flags into i2: for scope, 4 means changed and 2 unchanged, unless the
            // caller already set those bits in i1; for the index, 32 and 16 work the same way.
            if ((i1 and 6) == 0) {
                i2 = i1 or if (composer.changed(scope)) 4 else 2
            } else {
                i2 = i1
            }
            if ((i1 and 48) == 0) {
                i2 = i2 or if (composer.changed(i)) 32 else 16
            }
            // Skips drawing when scope and index are both reported unchanged and the caller's
            // flags permit it; for example, 2 | 16 | 128 gives 146.
            if ((i2 and 147) == 146 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    i2,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)",
                )
            }
            val device: OnboardDevice = items.get(i)
            composer.startReplaceGroup(-1383874026)
            sourceInformation(composer, "CN(it)*102@5230L6,102@5215L52:DeviceSelectScreen.kt#vf6a6n")
            sourceInformationMarkerStart(composer, -1430113985, "CC(remember):DeviceSelectScreen.kt#9igjgp")
            val z: Boolean = composer.changedInstance(context) or composer.changed(onBack)
            var objRememberedValue: Any? = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, so the first composition
            // always builds the callback.
            if (z || objRememberedValue === Composer.Empty) {
                val function1: Function1<OnboardDevice?, Unit?> =
                    DeviceSelectFunction(context, onBack, devices, selected)
                composer.updateRememberedValue(function1)
                objRememberedValue = function1
            }
            sourceInformationMarkerEnd(composer)
            DeviceCard(device, objRememberedValue as Function1<OnboardDevice?, Unit?>, device.id == selected.value, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
