package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state of the Explore screen: the selected tab, fresh faces, paged packs and designers.
 */
class ExploreState {
    var tab by mutableStateOf("packs") // selected tab, defaults to "packs"
    /**
     * Null until the fresh faces load, so an empty list can be told apart from not loaded yet.
     */
    var fresh by mutableStateOf<List<Face>?>(null)
    var packs by mutableStateOf<List<FaceRowData>>(emptyList())
    /**
     * Offset for the next packs page; packsMore false means no further page should be requested.
     */
    var packsOffset by mutableStateOf(0)
    var packsMore by mutableStateOf(true)
    var loadingPacks by mutableStateOf(false)
    var designers by mutableStateOf<Pair<List<Designer>, List<Designer>>?>(null)
    var error by mutableStateOf<String?>(null)
}
