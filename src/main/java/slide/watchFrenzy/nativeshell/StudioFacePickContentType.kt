package slide.watchFrenzy.nativeshell

/** Content type of the cell at a row index: the content type function applied to the draft at that index. */
class StudioFacePickContentType(
    private val contentType: (StudioDraft) -> Any?,
    private val items: List<StudioDraft>,
) : (Int) -> Any? {
    /**
     * Cells sharing a content type can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
