package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.mutableIntStateOf

// Observable version counter backed by snapshot state
object DeviceSelection {
    private val versionState = mutableIntStateOf(0)

    /**
     * Reads and writes go through snapshot state, so composables reading version recompose when it
     * is set.
     */
    var version: Int
        get() = versionState.intValue
        set(value) {
            versionState.intValue = value
        }
}
