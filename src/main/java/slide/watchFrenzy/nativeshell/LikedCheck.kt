package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

// Whether the current user has liked the item; false on any failure.
internal suspend fun likedCheck(id: String): Boolean =
    runCatching { JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/like?item_id=$id")).optBoolean("liked") }
        .getOrDefault(false)
