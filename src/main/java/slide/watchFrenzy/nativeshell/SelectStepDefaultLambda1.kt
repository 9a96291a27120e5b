/*
 * A function that ignores its argument and always returns null.
 */
package slide.watchFrenzy.nativeshell

object SelectStepDefaultLambda1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
