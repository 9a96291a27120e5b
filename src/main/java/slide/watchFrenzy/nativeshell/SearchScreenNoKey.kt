package slide.watchFrenzy.nativeshell

// Default key selector for grid items: no explicit key.
object SearchScreenNoKey : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item leaves the grid to key items by their position.
     */
    public override operator fun invoke(it: Any?): Nothing? = null
}
