package slide.watchFrenzy.nativeshell

import androidx.compose.ui.graphics.Color

/** Dialog colours: the shell accent and the error red. */
internal object Theme {
    /**
     * Same value as ShellAccent, so dialogs always follow the shell accent.
     */
    val Primary = ShellAccent
    val Error = Color(0xFFF87171)
}
