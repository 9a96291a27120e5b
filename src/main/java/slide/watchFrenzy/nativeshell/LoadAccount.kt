package slide.watchFrenzy.nativeshell

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import slide.watchFrenzy.DevFeatures

/**
 * Signed-in user's account (premium + member-since), cached per user for a minute. Null when there
 * is no identity or when the fetch fails.
 */
internal suspend fun loadAccount(): ShellApi.Account? = withContext(Dispatchers.IO) {
    val userId = ShellApi.myUserId() ?: return@withContext null
    ShellApi.account?.takeIf {
        // The cache entry is reused only for the same user and only while under 60 s old; a user
        // switch forces a refetch.
        it.userId == userId && System.currentTimeMillis() - it.at < 60_000L
    }?.let { return@withContext it }
    val account = runCatching {
        val root = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/account?user_id=$userId"))
        // A missing premium subscription or period end yields "", which means not premium.
        val end = root.optJSONObject("subscriptions")?.optJSONObject("premium")
            ?.optString("currentPeriodEnd") ?: ""
        // A JSON null comes back from optString as the literal "null", so it is treated as absent.
        val createdAt = root.optString("createdAt")
        ShellApi.Account(
            userId = userId,
            premium = end.isNotEmpty() && Instant.parse(end).isAfter(Instant.now()),
            createdAt = createdAt.takeIf { it.isNotEmpty() && it != "null" }?.let(Instant::parse),
            at = System.currentTimeMillis(),
        )
    }.getOrNull()
    // A failed fetch leaves the previous cache entry in place rather than clearing it.
    account?.let { ShellApi.account = it }
    account
}
