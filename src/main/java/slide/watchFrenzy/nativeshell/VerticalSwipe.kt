package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs

/**
 * Claims a touch only for a clear vertical swipe in the [up] direction, past
 * the touch slop; the finger is tracked while it moves, and lifting hands the
 * swipe and its vertical velocity to the consumer.
 *
 * [isEnabled] gates the whole gesture; [swipeBegan] says whether THIS touch
 * may become the swipe; [swipeChanged] gets the running vertical gap in px
 * (up negative); [swipeEnded] settles it with the vertical velocity in px/s
 * (up negative), or with zeros when the pointer vanishes mid-swipe.
 */
internal suspend fun AwaitPointerEventScope.verticalSwipe(
    up: Boolean,
    isEnabled: State<() -> Boolean>,
    swipeBegan: State<(Offset) -> Boolean>,
    swipeChanged: State<(Float) -> Unit>,
    swipeEnded: State<(Float, Float) -> Unit>,
) {
    // The Initial pass sees the down before child handlers, and requireUnconsumed = false accepts
    // it even if something already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (!isEnabled.value()) return
    val velocity = VelocityTracker()
    velocity.addPosition(down.uptimeMillis, down.position)
    var swiping = false
    var event = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        // The pointer vanished mid-touch, so breaking ends any running swipe with zeros below.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        velocity.addPosition(change.uptimeMillis, change.position)
        val delta = change.position - down.position
        if (!change.pressed) {
            if (swiping) {
                change.consume()
                swipeEnded.value(delta.y, velocity.calculateVelocity().y)
            }
            return
        }
        if (!swiping) {
            // Under the slop nothing is decided yet, so taps stay with other handlers.
            if (delta.getDistance() < viewConfiguration.touchSlop) {
                event = awaitPointerEvent(PointerEventPass.Initial)
                continue
            }
            // Vertical must exceed twice horizontal. With up, a gap of (10, -25) passes, since 25
            // > 20.
            if (
                abs(delta.y) > abs(delta.x) * 2f &&
                (if (up) delta.y < 0f else delta.y > 0f) &&
                swipeBegan.value(down.position)
            ) {
                swiping = true
                change.consume()
                swipeChanged.value(delta.y)
            } else {
                // The first move past the slop decides, so a wrong direction leaves this touch
                // unclaimed for good.
                return
            }
        } else {
            change.consume()
            swipeChanged.value(delta.y)
        }
        event = awaitPointerEvent(PointerEventPass.Initial)
    }
    if (swiping) swipeEnded.value(0f, 0f)
}
