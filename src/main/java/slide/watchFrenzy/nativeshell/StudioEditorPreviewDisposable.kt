/*
 * When disposed, tells the native renderer to reset its preview, passing 0.0.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.DisposableEffectResult

import lorriza.render.WMRender

class StudioEditorPreviewDisposable : DisposableEffectResult {
    override fun dispose() { WMRender.nativeSetPreview("reset", 0.0) }
}
