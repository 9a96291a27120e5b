package slide.watchFrenzy.nativeshell

/**
 * Item key of the new-design grid: resolves the key for the item at the given index.
 */
internal class StudioNewDesignItemKey<T>(
  private val key: (Int, T)->Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * The index must be inside items; the key function receives both index and element, and keys
   * must stay unique within the grid.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
