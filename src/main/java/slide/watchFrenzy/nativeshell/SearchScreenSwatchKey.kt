/*
 * Maps a list index to the non-null value that getItem returns for the name-and-Long pair at that
 * index.
 */
package slide.watchFrenzy.nativeshell

class SearchScreenSwatchKey(
    private val getItem: Function1<Pair<String, Long>, Any>,
    private val items: List<Pair<String, Long>>
) : Function1<Int, Any> {
    override fun invoke(
        idx: Int
    ): Any =
        getItem(items[idx])
}
