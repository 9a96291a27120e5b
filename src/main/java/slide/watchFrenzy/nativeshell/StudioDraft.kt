package slide.watchFrenzy.nativeshell

/**
 * A draft = one watchface's design options in the studio (template, device,
 * shape, sub-style, etc.).
 */
data class StudioDraft(
    val id: String,
    val name: String,
    val device: String,
    val shape: String,
    val subStyle: String,
    val publishedId: String?,
    val unpublishedChanges: Boolean,
    val syncs: Int,
    val previewUrl: String?,
    val template: String? = null,
    val buildSource: String = "",
    val versionNo: Int = 0,
    val lastEdited: String = "",
    val tags: String = "",
    val publishedDate: String = "",
) {
    /**
     * Derived from publishedId and unpublishedChanges; the branch order makes a never-published
     * draft read "Draft" even when unpublishedChanges is true.
     */
    val status: String
        get() = when {
            publishedId == null -> "Draft"
            unpublishedChanges -> "Unpublished changes"
            else -> "Published"
        }

    /** Drafts that exist only locally carry a `local_` id prefix. */
    val isLocal: Boolean get() = id.startsWith("local_")
}
