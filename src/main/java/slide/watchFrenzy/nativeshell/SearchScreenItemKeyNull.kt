/*
 * A function that ignores the string it is given and always returns null.
 */
package slide.watchFrenzy.nativeshell

object SearchScreenItemKeyNull : Function1<String, Nothing?> {
    override fun invoke(
        item: String
    ): Nothing? = null
}
