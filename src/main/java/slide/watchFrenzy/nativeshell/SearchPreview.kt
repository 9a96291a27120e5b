package slide.watchFrenzy.nativeshell

/** A face shown as a search preview, together with its author's name. */
data class SearchPreview(val face: Face, val author: String)
