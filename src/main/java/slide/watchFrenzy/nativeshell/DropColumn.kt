package slide.watchFrenzy.nativeshell

import androidx.compose.ui.unit.Dp

/** A column's horizontal position and width; its height follows a 9:16 aspect. */
internal class DropColumn(val x: Dp, val width: Dp) {
    /**
     * For a width of 90dp the height is 160dp.
     */
    val height: Dp get() = width * 16f / 9f
}
