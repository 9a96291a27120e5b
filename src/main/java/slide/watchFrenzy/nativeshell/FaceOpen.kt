/*
 * Opens a face chosen from a result list. It forwards that face, the whole result list, the
 * keyboard, the navigation and the query and editing states to openFace.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

private class FaceOpen(
    private val face: Face,
    private val faces: List<Face>,
    private val keyboard: SoftwareKeyboardController?,
    private val nav: ShellNav,
    private val queryState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Unlike PreviewOpen, this also passes resultFaces, so openFace receives the surrounding
        // list.
        openFace(
            keyboard = keyboard,
            nav = nav,
            query = queryState,
            editing = editingState,
            face = face,
            resultFaces = faces,
        )
    }
}
