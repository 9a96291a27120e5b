/*
 * Keeps home-screen data in Compose state, so each assignment recomposes readers; the
 * LazyListState keeps scroll position while this object lives.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Mutable home rows and page state.
class HomeState {
    var sections by mutableStateOf<List<FaceRowData>>(emptyList())
    /**
     * Starts null, unlike sections, until banners are assigned.
     */
    var banners by mutableStateOf<List<String>?>(null)
    var error by mutableStateOf<String?>(null)
    var designers by mutableStateOf<Pair<List<Designer>, List<Designer>>?>(null)
    var following by mutableStateOf<List<Face>>(emptyList())

    val list = LazyListState()
}
