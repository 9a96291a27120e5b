/*
 * A function that ignores the name-and-Long pair it is given and always returns null.
 */
package slide.watchFrenzy.nativeshell

object SearchScreenSwatchNull : Function1<Pair<String, Long>, Nothing?> {
    override fun invoke(
        item: Pair<String, Long>
    ): Nothing? = null
}
