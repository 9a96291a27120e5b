/*
 * A key function that returns null for any item it receives.
 */
package slide.watchFrenzy.nativeshell

internal object StudioChoiceSheetNoKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
