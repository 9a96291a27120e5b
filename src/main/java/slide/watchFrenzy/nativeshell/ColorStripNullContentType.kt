package slide.watchFrenzy.nativeshell

// Content type shared by every item: none.
private object ColorStripNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts them all in one reuse pool.
     */
    override fun invoke(it: Any?): Any? = null
}
