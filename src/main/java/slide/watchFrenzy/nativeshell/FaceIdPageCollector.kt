/*
 * Returns a collector that stores the id of the face at each emitted page index, ignoring
 * emissions while shifting is true or out of range.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

fun FaceIdPageCollector(
    shifting: MutableState<Boolean>,
    faces: MutableState<List<Face>>,
    faceId: MutableState<String>,
): FlowCollector<Int> {
    return FlowCollector { page ->
        if (!shifting.value) faces.value.getOrNull(page)?.let { faceId.value = it.id }
    }
}
