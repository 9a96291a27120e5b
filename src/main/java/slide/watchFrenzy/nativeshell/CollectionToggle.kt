package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

/**
 * Add or take a Face from a collection, applying the server's answer. The list
 * mirrors the outcome (true is "saved here now") and its count moves by one.
 */
internal suspend fun collectionToggle(
    c: MyCollection,
    face: Face,
    list: MutableState<List<MyCollection>?>,
) {
    // A null answer leaves the list untouched, so count and saved stay as they were.
    val now = ShellApi.toggleInCollection(c.id, face.id) ?: return
    list.value = list.value?.map {
        // The count moves by exactly one per answer; applying the same answer twice would drift
        // it.
        if (it.id == c.id) it.copy(count = it.count + (if (now) 1 else -1), saved = now) else it
    }
}
