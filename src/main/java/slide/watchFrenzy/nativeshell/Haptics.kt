/*
 * Maps named moments to haptic feedback constants played on one view; rememberHaptics builds the
 * instance and reuses it across recompositions.
 */
package slide.watchFrenzy.nativeshell

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/** Short vibrations through [view]'s haptic feedback, one call a kind of moment. */
class Haptics(private val view: View) {
    fun tick() = play(HapticFeedbackConstants.CLOCK_TICK)
    fun tap() = play(HapticFeedbackConstants.VIRTUAL_KEY)
    fun light() = play(HapticFeedbackConstants.KEYBOARD_TAP)
    /**
     * TEXT_HANDLE_MOVE needs API 27; older devices get the same pulse as tick().
     */
    fun soft() = play(if (Build.VERSION.SDK_INT >= 27) HapticFeedbackConstants.TEXT_HANDLE_MOVE else HapticFeedbackConstants.CLOCK_TICK)
    fun heavy() = play(HapticFeedbackConstants.LONG_PRESS)
    /**
     * CONFIRM needs API 30; below it, confirm and success feel like tap().
     */
    fun confirm() = play(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
    fun success() = confirm()
    /**
     * REJECT also needs API 30; older devices get heavy()'s long press.
     */
    fun warning() = play(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS)

    private fun play(kind: Int) {
        view.performHapticFeedback(kind)
    }
}

/** [Haptics] for the current view, kept across recompositions. */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on the view, so a new Haptics is made only when the hosting view changes.
    return remember(view) { Haptics(view) }
}
