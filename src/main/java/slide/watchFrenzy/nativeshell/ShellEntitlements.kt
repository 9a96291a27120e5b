package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Process-wide entitlement state: the purchased face ids and the user they were fetched for.
object ShellEntitlements {
    @Volatile var purchased: Set<String>? = null
        private set
    @Volatile private var forUser: String? = null
    @Volatile private var refreshing = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /// True once a fetch AND an account refresh have completed for the CURRENT user.
    val ready: Boolean
        get() = purchased != null && forUser == (ShellApi.myUserId() ?: "")

    fun refresh() {
        // Guards against overlapping refreshes; the check and set are not atomic, so two threads
        // calling at once can both get past it.
        if (refreshing) return
        refreshing = true
        // User is captured before launching, so results are tagged with the account that was
        // current when the refresh began.
        val user = ShellApi.myUserId() ?: ""
        scope.launch {
            try {
                val bought = async { ShellApi.purchasedFaceIds() }
                val acct = async { ShellApi.refreshAccount() }
                // Published before the account refresh finishes; readers of `purchased` alone may
                // see it while `ready` is still false.
                purchased = bought.await().toSet()
                acct.await()
                // Written last, so a true `ready` implies both fetches have finished for this user.
                forUser = user
            } finally {
                // Cleared even when a fetch throws, so a later call can retry.
                refreshing = false
            }
        }
    }
}
