package slide.watchFrenzy.nativeshell

/** Falls back to natural string order when [primary] reports a tie. */
class ThenByComparator(private val primary: Comparator<String>) : Comparator<String> {
    /**
     * Ties from [primary] fall back to natural order, keeping the result total and deterministic.
     */
    override fun compare(o1: String, o2: String): Int {
        val p = primary.compare(o1, o2)
        return if (p != 0) p else o1.compareTo(o2)
    }
}
