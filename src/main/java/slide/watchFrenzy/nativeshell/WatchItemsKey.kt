/*
 * A null key gives null; otherwise the result maps an index to k(items[index]).
 */
package slide.watchFrenzy.nativeshell

private fun watchItemsKey(items: List<Any>, key: ((Any) -> Any)?): ((Int) -> Any)? =
  key?.let { k -> { i -> k(items[i]) } }
