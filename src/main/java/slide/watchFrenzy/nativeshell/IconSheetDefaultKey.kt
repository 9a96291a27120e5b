package slide.watchFrenzy.nativeshell

// Default key for the icon grid items: none.
object IconSheetDefaultKey: (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
