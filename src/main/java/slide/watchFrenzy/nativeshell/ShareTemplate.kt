package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Shares the face to [d] (with the selected card or the face image if [d] takes an image), then clears the busy state. */
internal suspend fun shareTemplate(
    d: Destination,
    selected: ShellApi.ShareTemplate?,
    context: Context,
    face: Face,
    cards: SnapshotStateMap<String, ByteArray>,
    live: ShareLive,
    draft: Boolean,
    faceBytes: MutableState<ByteArray?>,
    busy: MutableState<String?>,
) {
    // Only image destinations get bytes; the others share with null.
    val bytes =
        if (d.image)
            if (selected == null) {
                faceBytes.value
            } else {
                // If the card cannot be rendered, the face bitmap is shared instead, and that may
                // still be null.
                shareSheetCard(cards, live, draft, face, faceBytes, selected.id) ?: faceBytes.value
            }
        else null
    share(context, face, d, bytes)
    // Cleared only after share returns; if share throws, busy stays set.
    busy.value = null
}
