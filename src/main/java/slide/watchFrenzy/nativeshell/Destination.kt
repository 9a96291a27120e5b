/*
 * Share targets, each with a label, caption, optional icon key, an image flag and an optional
 * package name.
 */
package slide.watchFrenzy.nativeshell

/**
 * Only the first three entries set pkg; the rest leave it null.
 */
internal enum class Destination(val label: String, val caption: String, val icon: String?, val image: Boolean, val pkg: String?) {
    Instagram("Instagram", "Image post", "instagram", true, "com.instagram.android"),
    TikTok("TikTok", "Image post", "tiktok", true, "com.zhiliaoapp.musically"),
    Facebook("Facebook", "Link preview", "facebook", false, "com.facebook.katana"),
    MeWe("MeWe", "Copy link + open MeWe", "mewe", false, null),
    Reddit("Reddit", "Link preview", "reddit", false, null),
    /**
     * The only entry with no icon key.
     */
    More("More", "Best available", null, true, null)
}
