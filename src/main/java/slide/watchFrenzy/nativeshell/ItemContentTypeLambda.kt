/*
 * Adapts a per-item content-type function to the index-based form that lazy lists take.
 */
package slide.watchFrenzy.nativeshell

internal class ItemContentTypeLambda<T>(
	private val items: List<T>,
	private val contentType: Function1<T, Any?>
) : Function1<Int, Any?> {
	override fun invoke(i: Int) = contentType(items[i])
}
