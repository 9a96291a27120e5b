/*
 * Maps a design shape code to the set of tag ids that format cannot support and to a display
 * label, and reorders tag groups so that mostly unsupported ones come last. Callers can pass the
 * set returned by unsupported straight into sorted.
 */
package slide.watchFrenzy.nativeshell

object StudioTagSupport {
    private val unsupportedWatchFaceFormatTags = setOf(
        "dsps", "dutcoff", "tz1ll", "tz1dst", "tz2ll", "tz2o", "tz2om", "tz2dst",
        "tz3ll", "tz3o", "tz3om", "tz3dst", "wh", "whp", "wp", "wws", "wwd",
        "wwdb", "wwdbb", "wcl", "wr", "wisday", "wml", "wlu",
        "wf1hh", "wf2hh", "wf3hh", "wf4hh", "wf5hh", "wf6hh", "wf7hh", "wf8hh",
        "wf9hh", "wf10hh", "wf11hh", "wf12hh",
        "sdst", "scal", "hfc", "sdstu", "stdst", "sdstp", "stcal", "scalp",
        "shr_1", "shr_2", "ham", "htam", "hae", "htae", "has", "htas",
        "nc", "ncc", "sprs", "sgx", "sgy", "sgz", "scr", "sct", "sctd", "scb",
        "scbb", "sctdb", "sctdbb", "ucolor_b", "c_elapsed", "c_0_100_2_st",
        "c_0_100_2_rp", "c_0_100_2_rv", "c_0_100_2_rv_2",
        "aos", "aosv", "alangcode", "alangreg", "alangfull", "aname",
        "amodel", "aman", "avol", "abrt", "alowpw", "abtc", "amu",
        "amuf", "amup", "amf", "amff", "amfp", "amt", "amtf",
        "adsu", "adsuf", "adsup", "adsf", "adsff", "adsfp", "adst",
        "adstf", "adark", "areboot", "awname", "around", "atyre",
        "abright", "adimlo", "abss", "abssl", "alat", "alon", "alatd",
        "alond", "alatdd", "alondd", "aalt", "aw3w", "aw3w1", "aw3w2", "aw3w3",
        "swh", "swm", "sws", "swss", "swsss", "swsst", "swr", "swrm", "swrs", "swrss",
        "c1c", "c1ad", "c1cal", "c1i", "c2c", "c2ad", "c2cal", "c2i",
        "c3c", "c3ad", "c3cal", "c3i", "c4ex", "c4t", "c4bd", "c4b", "c4br",
        "c4bp", "c4ed", "c4e", "c4er", "c4ep", "c4l", "c4c", "c4ad",
        "c4cal", "c4i", "m1text", "m1title", "m1value", "m1min", "m1max",
        "m2text", "m2title", "m2value", "m2min", "m2max", "m3text", "m3title",
        "m3value", "m3min", "m3max", "m4text", "m4title", "m4value", "m4min", "m4max",
    )
    private val unsupportedAppleComplicationTags = setOf("tasker1", "tasker2", "tasker3", "sport_fav_score", "sport_opp_score")
    private val unsupportedAppleFullscreenTags = setOf("tasker1", "tasker2", "tasker3", "sport_fav_score", "sport_opp_score")

    /**
     * Only "AC" and "AF" are special cases; any other shape, including an empty or unknown one,
     * gets the Watch Face Format set.
     */
    fun unsupported(shape: String): Set<String> = when (shape) {
        "AC" -> unsupportedAppleComplicationTags
        "AF" -> unsupportedAppleFullscreenTags
        else -> unsupportedWatchFaceFormatTags
    }

    fun formatLabel(shape: String): String = when (shape) {
        "AC" -> "Apple Complication"
        "AF" -> "Apple Fullscreen"
        else -> "Watch Face Format"
    }

    /**
     * Removes trailing digits and any whitespace before them, so "Weather 2" becomes "Weather" and
     * "Moon10" becomes "Moon".
     */
    private fun stripTrailingNumber(s: String) = s.replace(Regex("\\s*\\d+$"), "")

    // Groups whose tags are at least 90% unsupported (and groups sharing their base name) are moved to the end
    fun sorted(groups: List<StudioTagGroup>, unsupported: Set<String>): List<StudioTagGroup> {
        // With 10 tags a group qualifies once 9 are unsupported; with 3 tags all 3 must be, since
        // 2 is below 2.7. Empty groups never qualify.
        val nc = groups.filter { g ->
            g.tags.isNotEmpty() && g.tags.count { it.first in unsupported } >= g.tags.size * 0.9
        }
        val ncNames = nc.map { it.name }.toSet()
        val ncBase = ncNames.map { stripTrailingNumber(it) }.toSet()
        // Matching on base names means a qualifying "Clock 2" also moves "Clock" and "Clock 1",
        // even when those groups are fully supported.
        val (groupsA, groupsB) = groups.partition { it.name in ncNames || stripTrailingNumber(it.name) in ncBase }
        // partition keeps the input order within each half, so the only change is that the moved
        // groups follow all the others.
        return groupsB + groupsA
    }
}
