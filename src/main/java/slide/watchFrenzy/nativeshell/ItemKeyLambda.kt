/*
 * Turns an index into the key of the item there; an index out of range throws.
 */
package slide.watchFrenzy.nativeshell

internal class ItemKeyLambda<T>(private val items: List<T>, private val key: Function1<T, Any>) : Function1<Int, Any> {
	override fun invoke(i: Int) = key(items[i])
}
