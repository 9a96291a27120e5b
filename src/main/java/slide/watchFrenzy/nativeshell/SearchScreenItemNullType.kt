/*
 * A function that ignores the SearchSegment it is given and always returns null.
 */
package slide.watchFrenzy.nativeshell

object SearchScreenItemNullType : Function1<SearchSegment, Nothing?> {
    override fun invoke(
        item: SearchSegment
    ): Nothing? = null
}
