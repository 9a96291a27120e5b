package slide.watchFrenzy.nativeshell

// Default key for the formula list items: none.
object FormulaSheetDefaultKey: (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
