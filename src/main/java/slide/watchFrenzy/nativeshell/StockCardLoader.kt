/*
 * Requests the "stock" share-sheet card only when a chooser other than "embed" is set, face bytes
 * are loaded, and cards holds no non-null "stock" entry.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun stockCardLoader(
    cards: SnapshotStateMap<String, ByteArray?>,
    chooser: MutableState<String?>,
    faceBytes: MutableState<ByteArray?>,
    live: ShareLive,
    draft: Boolean,
    face: Face
) {
    if (chooser.value == null || chooser.value == "embed") return
    if (faceBytes.value == null) return
    if (cards["stock"] != null) return
    shareSheetCard(cards, live, draft, face, faceBytes, "stock")
}
