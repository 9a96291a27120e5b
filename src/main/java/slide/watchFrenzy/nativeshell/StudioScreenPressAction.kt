/*
 * Runs a press-and-hold stepper that fires one step on press and keeps stepping while the press is
 * held, then cancels and calls onRelease.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class StudioScreenPressAction(
    private val coroutineScope: CoroutineScope,
    private val onRelease: () -> Unit,
    private val stepState: State<(Float) -> Unit>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, down: Offset) {
        // One step on press, then repeated steps while held, growing larger as the total rises
        val longPressJob = coroutineScope.launch {
            // Reads the callback through State, so each step uses the latest one.
            stepState.value(1f)
            delay(350)
            var step = 1f
            while (true) {
                // Step size follows the running total: 1 below 20, then 5 (20, 25, up to 75), then
                // 10 from 80 on.
                val target = if (step >= 80f) 10f else if (step >= 20f) 5f else 1f
                stepState.value(target)
                step += target
                delay(30)
            }
        }
        scope.tryAwaitRelease()
        // Cancelling ends the loop at its next delay, and onRelease runs whether the press was
        // released or cancelled.
        longPressJob.cancel()
        onRelease()
    }
}
