package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.DisposableEffectResult

/** Dispose result with nothing to release. */
internal class TiltDisposeEmpty : DisposableEffectResult {
    /**
     * Used when no listener was registered, so dispose has nothing to undo.
     */
    override fun dispose() = Unit
}
