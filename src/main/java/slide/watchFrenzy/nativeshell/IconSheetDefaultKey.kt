package slide.watchFrenzy.nativeshell

// Default key for the icon grid items: none.
object IconSheetDefaultKey: (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
