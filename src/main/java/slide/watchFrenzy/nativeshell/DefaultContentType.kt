package slide.watchFrenzy.nativeshell

// Content type used for list items when none is given
object DefaultContentType : Function1<Any?, Void?> {
    /**
     * Always returns null, so all items share one content type.
     */
    override fun invoke(it: Any?): Void? = null
}
