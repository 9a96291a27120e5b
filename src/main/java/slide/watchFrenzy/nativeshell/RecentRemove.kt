/*
 * Removes one recent search from RecentSearches storage. It then reloads the whole stored list
 * into state, so the shown list matches what remains stored.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RecentRemove(
    private val context: Context,
    private val recent: String,
    private val recentsState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        RecentSearches.remove(context, recent)
        recentsState.value = RecentSearches.get(context)
    }
}
