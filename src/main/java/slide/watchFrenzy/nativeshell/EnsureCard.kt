package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Renders the card for template [t] on demand, once the face bitmap is loaded and no card is cached yet. */
internal suspend fun ensureCard(
    cards: SnapshotStateMap<String, ByteArray>,
    t: String,
    faceBytes: MutableState<ByteArray?>,
    live: ShareLive,
    draft: Boolean,
    face: Face,
) {
    // Does nothing until the face bitmap has loaded or once the card is cached, so each template
    // renders at most once.
    if (faceBytes.value != null && cards[t] == null) shareSheetCard(cards, live, draft, face, faceBytes, t)
}
