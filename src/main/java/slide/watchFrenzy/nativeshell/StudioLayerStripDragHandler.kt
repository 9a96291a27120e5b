/*
 * Turns a long press then drag on one strip item into live reordering, moving the item one slot
 * through onMove each time the finger travels a step. Drag state sits in shared Compose states,
 * reset on end or cancel.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.roundToInt

internal class StudioLayerStripDragHandler(
    private val haptics: Haptics,
    private val arranging: MutableState<Boolean>,
    private val wasArranging: MutableState<Boolean>,
    private val index: State<Int?>,
    private val dragging: MutableState<Int?>,
    private val offset: MutableFloatState,
    private val left: MutableFloatState,
    private val fingerX: MutableFloatState,
    private val moved: MutableFloatState,
    private val onEndMove: () -> Unit,
    private val menuFor: MutableState<Int?>,
    private val step: Float,
    private val count: Int,
    private val onMove: (Int, Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // On release, a drag with under 12 of travel that began while arranging was already on
        // opens the menu for the item; any other release gives a tap haptic.
        detectDragGesturesAfterLongPress(
            onDragStart = { o ->
                haptics.heavy()
                wasArranging.value = arranging.value
                arranging.value = true
                dragging.value = index.value; offset.floatValue = 0f; fingerX.floatValue = left.floatValue + o.x; moved.floatValue = 0f
            },
            onDragEnd = {
                if (wasArranging.value && moved.floatValue < 12f) menuFor.value = dragging.value else haptics.tap()
                dragging.value = null; offset.floatValue = 0f; onEndMove()
            },
            onDragCancel = { dragging.value = null; offset.floatValue = 0f; onEndMove() },
        ) { change, dragAmount ->
            change.consume()
            offset.floatValue = offset.floatValue + dragAmount.x
            fingerX.floatValue = fingerX.floatValue + dragAmount.x
            // Travel adds absolute x and y, so back and forth jitter still counts toward the 12
            // limit.
            moved.floatValue = moved.floatValue + (abs(dragAmount.x) + abs(dragAmount.y))
            val cur = dragging.value ?: return@detectDragGesturesAfterLongPress
            // With step 40 and offset 50, 50/40 rounds to 1, so the item moves one slot right,
            // clamped to the strip.
            val target = (cur + (offset.floatValue / step).roundToInt()).coerceIn(0, count - 1)
            // Taking off the steps moved leaves 10 of offset, so the item stays under the finger
            // after the move.
            if (target != cur) { onMove(cur, target); offset.floatValue = offset.floatValue - (target - cur) * step; dragging.value = target }
        }
    }
}
