package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes collection [id] as the signed-in user. Returns "Please sign in" when no
 * user is signed in, otherwise the result of the delete request.
 */
internal suspend fun ShellApi.deleteCollection(id: String): String? = withContext(Dispatchers.IO) {
    // Returns early without any network call when no user id is available.
    val uid = ShellApi.myUserId() ?: return@withContext "Please sign in"
    // The author query parameter ties the delete to the signed-in user.
    ShellApi.packRequest("DELETE", "api/packs/$id?author=$uid", null, "Failed to delete collection")
}
