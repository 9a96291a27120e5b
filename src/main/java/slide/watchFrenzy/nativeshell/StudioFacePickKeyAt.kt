package slide.watchFrenzy.nativeshell

/** Per-draft row key (its key function over the draft at the row index). */
class StudioFacePickKeyAt(
    private val key: (StudioDraft) -> Any?,
    private val items: List<StudioDraft>,
) : (Int) -> Any? {
    /**
     * Throws on an index outside items; keys should be unique across drafts.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
