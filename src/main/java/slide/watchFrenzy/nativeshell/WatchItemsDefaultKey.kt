/*
 * A key function that ignores its argument and always returns null.
 */
package slide.watchFrenzy.nativeshell

private val watchItemsDefaultKey: (Any?) -> Any? = { null }
