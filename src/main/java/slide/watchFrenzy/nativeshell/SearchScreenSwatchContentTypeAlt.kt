/*
 * Maps a list index to whatever getSegment returns for the SearchSegment at that index, which may
 * be null.
 */
package slide.watchFrenzy.nativeshell

class SearchScreenSwatchContentTypeAlt(
    private val getSegment: Function1<SearchSegment, Any?>,
    private val items: List<SearchSegment>
) : Function1<Int, Any?> {
    override fun invoke(
        idx: Int
    ): Any? =
        getSegment(items[idx])
}
