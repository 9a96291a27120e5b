/*
 * Maps a list index to the non-null value that getSegment returns for the string at that index.
 */
package slide.watchFrenzy.nativeshell

class SearchScreenItemKey(
    private val getSegment: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(
        idx: Int
    ): Any =
        getSegment(items[idx])
}
