/*
 * A Compose effect result that clears this face's entry in FaceOnScreen on disposal.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.DisposableEffectResult

internal class FaceDisposable(private val face: Face) : DisposableEffectResult {
	override fun dispose() {
		FaceOnScreen.clear(face.id)
	}
}
