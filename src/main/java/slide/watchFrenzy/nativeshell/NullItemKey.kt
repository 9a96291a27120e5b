package slide.watchFrenzy.nativeshell

/**
 * Returns null for every item, so no row gets its own key or type.
 */
private object NullItemKey : (Any) -> Nothing? {
    // default content type: no item declares one
    override fun invoke(item: Any) = null
}
