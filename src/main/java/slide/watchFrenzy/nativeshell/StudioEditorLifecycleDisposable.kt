/*
 * A Compose disposable effect result that removes the given observer from its lifecycle when the
 * effect is disposed.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class StudioEditorLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
