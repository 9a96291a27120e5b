package slide.watchFrenzy.nativeshell

/**
 * Default content type for the face grid: every cell gets null.
 */
object StudioFacePickNoKey : (Any?) -> Nothing? {
    /**
     * Returning null puts every cell in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
