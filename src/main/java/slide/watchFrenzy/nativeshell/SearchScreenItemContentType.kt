/*
 * Maps a list index to whatever getSegment returns for the string at that index, which may be
 * null.
 */
package slide.watchFrenzy.nativeshell

class SearchScreenItemContentType(
    private val getSegment: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(
        idx: Int
    ): Any? =
        getSegment(items[idx])
}
