package slide.watchFrenzy.nativeshell

// Content type of the new-design grid items: none is set, so every item yields null.
internal class StudioNewDesignItemType<T>(private val items: List<T>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Reading the element keeps the index range check, throwing for an index outside items.
    items[index]
    return null
  }
}
