package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.flow.FlowCollector

// On a press, records the card's position for the zoom before reporting the press.
private class FacePressCollector(
    private val faceCoords: MutableState<LayoutCoordinates?>,
    private val face: Face,
    private val onPress: () -> Unit,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only the start of a press counts; releases and cancellations are ignored.
        if (value is PressInteraction.Press) {
            // The zoom position is recorded before onPress runs, so whatever the press triggers
            // can already read it.
            recordZoom(faceCoords, face); onPress()
        }
    }
}
