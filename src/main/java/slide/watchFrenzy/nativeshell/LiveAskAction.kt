package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Pushes the calendar, then reads the current live values and applies them to the preview. */
internal suspend fun liveAskAction(
    context: Context,
    preview: SnapshotStateMap<String, Double>,
) {
    // The calendar is pushed before the values are read, so the values read next follow that push.
    ShellCalendar.push(context)
    val values = ShellLiveData.values(context)
    preview.applyLive(values)
}
