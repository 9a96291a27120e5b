package slide.watchFrenzy.nativeshell

/** Orders the "type" key before all other keys. */
class TypeFirstComparator : Comparator<String> {
    /**
     * false sorts before true, so "type" gives false and comes first; two non-"type" keys tie.
     */
    override fun compare(o: String, o1: String): Int {
        return (o != "type").compareTo(o1 != "type")
    }
}
