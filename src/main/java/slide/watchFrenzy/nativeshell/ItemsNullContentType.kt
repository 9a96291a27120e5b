/*
 * Returns null as the content type for any item it is given.
 */
package slide.watchFrenzy.nativeshell

private object ItemsNullContentType : Function1<Any?, Any?> {
	override fun invoke(it: Any?): Any? = null
}
