/*
 * Builds a Profile for one user by loading the partner id set, then calling the user endpoint on
 * the IO dispatcher and mapping its user object, collections and watches into Profile fields.
 * Invalid JSON or a missing "user" object throws a JSONException out of this function.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

internal suspend fun ShellApi.profile(userId: String, bypassCache: Boolean = false): Profile {
    val partnerListDeferred = coroutineScope { profilePartnerList() }
    val currentUserId = ShellApi.myUserId()
    // The currentUserId parameter is left out entirely when nobody is signed in.
    val currentUserParam =
        if (currentUserId != null) "&currentUserId=$currentUserId" else ""
    val resp = JSONObject(
        withContext(Dispatchers.IO) {
            // For example, userId "42", current user "7" and bypassCache true request
            // ".../api/user/42?device=wear&currentUserId=7&fresh=1".
            ShellApi.get(
                "${DevFeatures.serverURL}/api/user/$userId?device=wear$currentUserParam" +
                    if (bypassCache) "&fresh=1" else ""
            )
        }
    )
    // Unlike "user", absent collections or watches arrays fall back to empty arrays, so those
    // lists come out empty instead of failing.
    val u = resp.getJSONObject("user")
    val currentlyWearing = u.optJSONObject("currentlyWearing")
    val socialLinks = u.optJSONObject("socialLinks")
    val cols: JSONArray = resp.optJSONArray("collections") ?: JSONArray()
    val watches: JSONArray = resp.optJSONArray("watches") ?: JSONArray()
    // Resolve the canonical profile id before awaiting the user-partners list.
    val targetUserId = u.optString("id", userId)

    // Social pairs follow the fixed order instagram, twitter, facebook, dribbble and drop blank or
    // missing entries; missing counts default to 0.
    val baseProfile = Profile(
        id = targetUserId,
        name = u.optString("name"),
        bio = u.optString("bio"),
        website = u.optString("website"),
        social = listOf("instagram", "twitter", "facebook", "dribbble").mapNotNull { k ->
            socialLinks?.optString(k)?.takeIf { it.isNotBlank() }?.let { k to it }
        },
        followers = u.optInt("followersCount"),
        following = u.optInt("followingCount"),
        isFollowing = u.optBoolean("isFollowing"),
        // A missing or null field means the user can't be followed.
        canFollow = !u.isNull("canFollow") && u.optBoolean("canFollow", true),
        partner = partnerListDeferred.await().contains(
            u.optString("id", userId),
        ),
        wearing = currentlyWearing?.let { ShellApi.parseFace(it) },
        collections = (0 until cols.length()).map { cols.getJSONObject(it) }.map {
            // Absent collection fields become empty strings, or 0 for itemCount.
            ProfileCollection(it.optString("name"), it.optString("slug"), it.optInt("itemCount"), it.optString("banner"))
        },
        faces = (0 until watches.length()).map { ShellApi.parseFace(watches.getJSONObject(it)) }
            .filter { it.shape in RENDERABLE_SHAPES },
        trendingFaces = ShellApi.trendingOrder(watches),
    )
    // trendingFaces is computed from every watch in the response, including shapes filtered out of
    // the watches list.
    return baseProfile
}
