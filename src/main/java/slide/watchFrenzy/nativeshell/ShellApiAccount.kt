package slide.watchFrenzy.nativeshell

import android.util.Base64
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** GET api/profile?user_id= : the signed-in user's edit-profile fields. Errors are thrown. */
internal suspend fun ShellApi.profileForm(userId: String): ProfileForm = withContext(Dispatchers.IO) {
    // userId is URL-encoded; a non-2xx answer throws from get.
    val o = JSONObject(get("${DevFeatures.serverURL}/api/profile?user_id=${URLEncoder.encode(userId, "UTF-8")}"))
    ProfileForm(
        username = o.optString("username"),
        slug = o.optString("slug"),
        website = o.optString("website"),
        facebook = o.optString("facebook"),
        twitter = o.optString("twitter"),
        instagram = o.optString("instagram"),
        bio = o.optString("bio"),
        hideWearing = o.optBoolean("hideWearing"),
    )
}

/** GET api/profile/check?field=username|slug&value= : whether [value] is free for this user; null if the check failed. */
internal suspend fun ShellApi.profileFieldFree(field: String, value: String): Boolean? = withContext(Dispatchers.IO) {
    // Any failure, including an answer without "available", gives null, so the form shows no
    // verdict.
    runCatching {
        JSONObject(get("${DevFeatures.serverURL}/api/profile/check?field=$field&value=${URLEncoder.encode(value, "UTF-8")}"))
            .getBoolean("available")
    }.getOrNull()
}

/**
 * POST api/profile {userId, the form's fields, avatar?, banner?} with the images as base64 JPEG: null when
 * saved, else the server's error or a generic one.
 */
internal suspend fun ShellApi.saveProfile(userId: String, form: ProfileForm, avatar: ByteArray?, banner: ByteArray?): String? {
    val body = JSONObject()
        .put("userId", userId)
        .put("username", form.username)
        .put("slug", form.slug)
        .put("website", form.website)
        .put("facebook", form.facebook)
        .put("twitter", form.twitter)
        .put("instagram", form.instagram)
        .put("bio", form.bio)
        .put("hideWearing", form.hideWearing)
    // NO_WRAP keeps the base64 on one line, with no line breaks inside the JSON string.
    avatar?.let { body.put("avatar", Base64.encodeToString(it, Base64.NO_WRAP)) }
    banner?.let { body.put("banner", Base64.encodeToString(it, Base64.NO_WRAP)) }
    return try {
        val (code, answer) = postJson("api/profile", body)
        if (code in 200..299) null else answer.optString("error").ifBlank { "Failed to save profile" }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "Failed to save profile"
    }
}
