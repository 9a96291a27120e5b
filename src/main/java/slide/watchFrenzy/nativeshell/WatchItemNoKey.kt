/*
 * A function that ignores its argument and always returns null.
 */
package slide.watchFrenzy.nativeshell

internal object WatchItemNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
