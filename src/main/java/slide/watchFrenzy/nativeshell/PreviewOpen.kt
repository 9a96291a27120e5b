/*
 * Opens the face behind a tapped search preview. The keyboard, navigation and query and editing
 * states are handed to openFace.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PreviewOpen(
    private val preview: SearchPreview,
    private val keyboard: SoftwareKeyboardController?,
    private val nav: ShellNav,
    private val queryState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the preview's face is passed, with no resultFaces list, unlike FaceOpen.
        openFace(
            keyboard = keyboard,
            nav = nav,
            query = queryState,
            editing = editingState,
            face = preview.face,
        )
    }
}
