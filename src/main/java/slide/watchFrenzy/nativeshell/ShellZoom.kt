package slide.watchFrenzy.nativeshell

import androidx.compose.ui.geometry.Rect

/** In-process zoom handoff: a pending key together with its source bounds. */
object ShellZoom { var pending: Pair<String, Rect>? = null }
