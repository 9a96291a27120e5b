/*
 * A key function that returns null for every argument it gets.
 */
package slide.watchFrenzy.nativeshell

val DefaultItemKey: (Any?) -> Any? = { null }
