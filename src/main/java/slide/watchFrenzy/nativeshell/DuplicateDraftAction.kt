/*
 * A click handler that closes the menu, then launches duplicateDraft in the given scope, so the
 * click returns before the copy finishes or fails.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DuplicateDraftAction(
    private val scope: CoroutineScope,
    private val menuOpen: MutableState<Boolean>,
    private val dr: StudioDraft,
    private val appContext: Context,
    private val failed: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menuOpen, false)
        scope.launch { duplicateDraft(dr, appContext, failed) }
    }
}
