/*
 * Forwards the given context to BattlesCache.refresh with no other logic.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context

internal suspend fun refreshBattles(context: Context) {
    BattlesCache.refresh(context)
}
