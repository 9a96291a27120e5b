package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Partner user IDs, loaded asynchronously in this scope.
 */
internal fun CoroutineScope.profilePartnerList(): Deferred<Set<String>> = async {
    // The async child runs in the receiver scope, so a failure or cancellation there reaches the
    // caller's scope as well.
    profilePartnerListItems()
}
