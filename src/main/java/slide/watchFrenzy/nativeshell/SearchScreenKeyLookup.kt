package slide.watchFrenzy.nativeshell

// Maps a grid index to the key of the item at that index.
public class SearchScreenKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Index must lie inside items; the key comes from the item itself, so it follows the item when
     * the list reorders.
     */
    public override operator fun invoke(it: Int): Any = this.key.invoke(this.items.get(it))
}
