package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/**
 * Ids of the faces the current user has purchased, or empty when nobody is signed in.
 *
 * Reads `GET /api/user/purchases`; on any failure it falls back to the purchases
 * cached on the current session, parsed the same way.
 */
internal suspend fun ShellApi.purchasedFaceIds(): List<String> {
    // With no signed-in user, no request is made.
    val uid = ShellApi.myUserId() ?: return emptyList()
    // Network or JSON errors switch to the session copy; a response without "purchases" yields ""
    // and so an empty list.
    val serialized = runCatching {
        JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/user/purchases?user_id=$uid"))
            .optString("purchases")
    }.getOrElse { ShellSession.current?.purchases.orEmpty() }
    // For example, " a, b,,a " gives [a, b].
    return serialized.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}
