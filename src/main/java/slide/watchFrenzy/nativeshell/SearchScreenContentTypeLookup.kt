package slide.watchFrenzy.nativeshell

// Maps a grid index to the content type of the item at that index.
public class SearchScreenContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's compositions; an index past the end of
     * items throws.
     */
    public override operator fun invoke(it: Int): Any? = this.contentType.invoke(this.items.get(it))
}
