package slide.watchFrenzy.nativeshell

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Two cards side-by-side in equal halves, or one card centered across the full width.
// Each card is capped at half the width and at most 448dp.
private val WidePanelsMeasurePolicy = MeasurePolicy { measurables, constraints ->
        val half = constraints.maxWidth / 2
        val childConstraints = Constraints(
            maxWidth = minOf(half, 448.dp.roundToPx()),
        )
        val placeables = measurables.map { it.measure(childConstraints) }
        // Zero-height cards are dropped, so a single remaining card gets the full-width slot.
        val visible = placeables.filter { it.height > 0 }
        val maxHeight = visible.maxOfOrNull { it.height } ?: 0
        val slot = if (visible.size == 2) half else constraints.maxWidth
        layout(constraints.maxWidth, maxHeight) {
            visible.forEachIndexed { index, p ->
                val x = index * slot + (slot - p.width) / 2
                p.place(x, (maxHeight - p.height) / 2)
            }
        }
    }
