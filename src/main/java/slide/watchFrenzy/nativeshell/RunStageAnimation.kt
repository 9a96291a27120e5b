/*
 * Waits 300 ms, then sets stage to 1, 2 and 3 in turn, 120 ms apart.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun runStageAnimation(stage: MutableState<Int>) {
    delay(300L)
    for (i in 1..3) {
        stage.value = i
        delay(120L)
    }
}
