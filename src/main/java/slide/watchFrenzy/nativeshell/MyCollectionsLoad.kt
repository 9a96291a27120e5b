/*
 * Fetches the user's collections and maps each entry to a MyCollection, flagging whether watchId
 * appears among its item ids.
 */
package slide.watchFrenzy.nativeshell

import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

// Returns the user's personal collections, marking each with whether watchId is already in it.
internal suspend fun myCollectionsLoad(watchId: String): List<MyCollection> {
    // A malformed response makes JSONObject throw, and the exception reaches the caller.
    val json = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/user/collections?device=wear"))
    // A missing "collections" array yields an empty list.
    val arr = json.optJSONArray("collections") ?: JSONArray()
    return (0 until arr.length()).map { arr.getJSONObject(it) }.map { c ->
        val items = c.optJSONArray("items") ?: JSONArray()
        MyCollection(
            id = c.optString("id"),
            name = c.optString("name"),
            itemCount = c.optInt("itemCount"),
            containsWatch = (0 until items.length()).any { items.optString(it) == watchId },
        )
    }
}
