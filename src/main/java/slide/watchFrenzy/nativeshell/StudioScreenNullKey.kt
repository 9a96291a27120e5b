/*
 * A key function that ignores its argument and always returns null.
 */
package slide.watchFrenzy.nativeshell

object StudioScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
