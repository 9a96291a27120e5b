/*
 * Adapts a per-item contentType function into an index-based lookup on items.
 */
package slide.watchFrenzy.nativeshell

private fun watchItemsContentType(items: List<Any>, contentType: (Any) -> Any?): (Int) -> Any? =
  { i -> contentType(items[i]) }
