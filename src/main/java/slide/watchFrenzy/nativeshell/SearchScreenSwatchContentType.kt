/*
 * Maps a list index to whatever getSegment returns for the name-and-Long pair at that index, which
 * may be null.
 */
package slide.watchFrenzy.nativeshell

class SearchScreenSwatchContentType(
    private val getSegment: Function1<Pair<String, Long>, Any?>,
    private val items: List<Pair<String, Long>>
) : Function1<Int, Any?> {
    override fun invoke(
        idx: Int
    ): Any? =
        getSegment(items[idx])
}
