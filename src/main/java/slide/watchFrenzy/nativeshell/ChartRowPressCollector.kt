/*
 * Listens to a chart row's interaction stream; on a press it asks the navigator to prepare that
 * row's preview of its face.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

private class ChartRowPressCollector(
    private val nav: ShellNav,
    private val face: Face,
    private val faces: List<Face>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only the initial Press acts, before any release, so preparing starts early.
        if (value is PressInteraction.Press) nav.prepare(ShellScreen.Preview(face, faces))
    }
}
