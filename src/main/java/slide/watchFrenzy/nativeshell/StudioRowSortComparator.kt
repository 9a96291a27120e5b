/*
 * Rank-based comparator: any action row with id "frames" ranks 0, and every other row, null
 * included, ranks 1 and ties.
 */
package slide.watchFrenzy.nativeshell

import kotlin.comparisons.compareValues

// Sort the "frames" action first.
class StudioRowSortComparator<T> : Comparator<StudioRow?> {
    override fun compare(a: StudioRow?, b: StudioRow?): Int {
        val pa = if (a is StudioRow.Action && a.id == "frames") 0 else 1
        val pb = if (b is StudioRow.Action && b.id == "frames") 0 else 1
        // For example, a frames action against any other row compares 0 to 1, giving a negative
        // result.
        return compareValues(pa, pb)
    }
}
