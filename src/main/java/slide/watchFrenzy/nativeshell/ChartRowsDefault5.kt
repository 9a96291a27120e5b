package slide.watchFrenzy.nativeshell

// Content type for chart rows: none is given.
object ChartRowsDefault5 : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every row the same default content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
