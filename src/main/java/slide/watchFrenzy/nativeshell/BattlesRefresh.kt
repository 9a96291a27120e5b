/*
 * Holds one app-wide integer counter whose reads and writes go through Compose snapshot state.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Snapshot-backed version counter; readers recompose when it changes.
 */
object BattlesRefresh {
    private val versionState: MutableIntState = mutableIntStateOf(0)

    var version: Int
        get() = versionState.intValue
        set(value) {
            // Writing the value it already holds counts as no change, so readers are not
            // invalidated.
            versionState.intValue = value
        }
}
