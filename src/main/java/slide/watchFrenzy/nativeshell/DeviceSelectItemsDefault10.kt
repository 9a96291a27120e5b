/*
 * Renders one lazy-grid cell: it takes the device at index i, builds a callback that passes a
 * picked id to pick, and gives DeviceCard the device, that callback and a selection flag.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DeviceSelectItemsDefault10(
    private val items: List<OnboardDevice>,
    private val context: Context,
    private val onBack: () -> Unit,
    private val devices: MutableState<List<OnboardDevice>>,
    private val selected: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val device = items[i]

        // Rebuilt only when the context or the back callback changes.
        val onPick = remember(context, onBack) {
            DeviceSelectPickReference2(context, onBack, devices, selected)
        }

        // Reading selected.value during composition makes this cell recompose when the selection
        // changes; a device whose id equals it shows as selected.
        val isSelected = device.id == selected.value
        DeviceCard(
            device,
            onPick,
            isSelected
        )
    }
}
