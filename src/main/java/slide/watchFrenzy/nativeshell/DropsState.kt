package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** State of the Drops tab, kept across tab switches: the selected filter, each filter's loaded
 *  feed and the local like overrides by drop id. */
class DropsState {
    var filter by mutableStateOf("new")
    val feeds = mutableStateMapOf<String, List<Drop>>()
    val likes = mutableStateMapOf<String, Pair<Boolean, Int>>()
}

/** Bumped each time a drop is posted, so the Drops tab can show the poster's own drops. */
object DropsEvents {
    var posted by mutableIntStateOf(0)
}

/** Sends the like toggle; the server's answer replaces the optimistic one, a failure undoes it. */
internal suspend fun likeDrop(drop: Drop, state: DropsState) {
    val answer = ShellApi.likeDrop(drop.id)
    if (answer != null) state.likes[drop.id] = answer
    else state.likes[drop.id]?.let { (liked, count) -> state.likes[drop.id] = !liked to (count + if (liked) -1 else 1) }
}
