/*
 * Compose-observable chart selections, plus maps of loaded board and chart data and their errors.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ChartState {
    var hub by mutableStateOf("watches")
    /**
     * Starts on the first creator board; first() throws if CREATOR_BOARDS is empty.
     */
    var creatorBoard by mutableStateOf(CREATOR_BOARDS.first().key)
    var communityBoard by mutableStateOf(COMMUNITY_BOARDS.first().key)

    /**
     * Map edits notify Compose readers; values hold entries and two nullable strings.
     */
    val boards = mutableStateMapOf<String, Triple<List<BoardEntry>, String?, String?>>()
    val boardErrors = mutableStateMapOf<String, String>()
    val boardMe = mutableStateMapOf<String, BoardMe>()

    var tier by mutableStateOf("vip")
    val entries = mutableStateMapOf<String, List<ChartEntry>>()
    val errors = mutableStateMapOf<String, String>()
}
