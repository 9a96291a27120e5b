/*
 * Content-type function that returns null for every item passed in.
 */
package slide.watchFrenzy.nativeshell

object UserScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
