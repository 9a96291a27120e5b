/*
 * Orders Found values by ascending cx, and returns zero when two cx values are equal.
 */
package slide.watchFrenzy.nativeshell

class ByCxComparator : Comparator<Found> {
    override fun compare(o: Found, o1: Found): Int {
        return compareValues(o.cx, o1.cx)
    }
}
