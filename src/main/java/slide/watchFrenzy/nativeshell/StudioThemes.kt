package slide.watchFrenzy.nativeshell

import java.util.Locale

/**
 * Colour theme palettes: the default palette list, parsing of a `//`-comment-named palette
 * list into `ThemeSet` nodes, and derivation of complementary colours.
 */
object StudioThemes {

    /** The 17 default palettes (name + three hexes), in the library's order. */
    val defaults: List<Pair<String, List<String>>> = listOf(
        "Crimson" to listOf("cf0f26", "a8174b", "7b2d8b"), "Sunset" to listOf("fa4b29", "fbb72f", "ddfd36"),
        "Coral" to listOf("f76d48", "e84393", "6c5ce7"), "Blush" to listOf("f0b5af", "f2d9b5", "eff4bc"),
        "Earth" to listOf("a9805f", "aeaa62", "90b266"), "Gold" to listOf("d8be11", "95e210", "2bec0e"),
        "Lime" to listOf("8ce329", "2ecc71", "1abc9c"), "Forest" to listOf("228048", "23887e", "236590"),
        "Emerald" to listOf("01381f", "013f41", "01234a"), "Mint" to listOf("97cfc6", "9cc0d3", "a0a9d7"),
        "Ocean" to listOf("12aff6", "1842f8", "641ffa"), "Midnight" to listOf("5a7eb8", "695ebd", "9d62c1"),
        "Royal" to listOf("9173f3", "d57af5", "f780db"), "Neon" to listOf("be06ec", "f704ae", "fd0638"),
        "Rose" to listOf("e006b4", "ea0449", "f43202"), "Monochrome" to listOf("d4d4d4", "aba9a9", "808080"),
        "Steel" to listOf("151515", "413f3f", "6e6767"),
    )

    /**
     * Parse one palette per line (optionally named by a preceding `//name` line) into a
     * `ThemeSet` node each. Lines with fewer than three colours get the second and third
     * derived via [complementary]; unnamed palettes are called "Theme N".
     */
    fun parse(text: String): List<XNode> {
        val sets = mutableListOf<XNode>()
        var name: String? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            // A name line applies only to the next palette line; a later name line before any
            // palette replaces it.
            if (line.startsWith("//")) { name = line.removePrefix("//").trim(); continue }
            // Tokens that are not 6-digit hex are dropped, so "#FF0000, junk" still yields one
            // colour.
            val hexes = line.split(',', ' ', ';').mapNotNull { parseHex(it) }
            // Lines with no valid hex, including blank lines, are skipped without consuming the
            // pending name.
            val c1 = hexes.firstOrNull() ?: continue
            // With one or two colours, any second colour is ignored and both others are derived
            // from the first.
            val (c2, c3) = if (hexes.size >= 3) hexes[1] to hexes[2] else complementary(c1)
            // Numbering counts palettes already emitted, so the third palette on its own is "Theme
            // 3" even after named ones.
            val theme = name ?: "Theme ${sets.size + 1}"
            name = null
            sets += XNode("ThemeSet", listOf("name" to theme, "ucolor" to c1, "ucolor2" to c2, "ucolor3" to c3))
        }
        return sets
    }

    /** A random 7-char id after the prefix, e.g. `ts_k7d2x9q`. */
    fun newId(prefix: String): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return prefix + "_" + (1..7).map { chars.random() }.joinToString("")
    }

    /** A lowercased 6-digit hex colour, or null; surrounding spaces and '#' are stripped. */
    private fun parseHex(s: String): String? {
        // Only spaces and '#' at either end are stripped; "0x" prefixes or inner '#' make the
        // token invalid.
        val v = s.trim(' ', '#').lowercase(Locale.ROOT)
        // Length check first keeps toIntOrNull from accepting signed values like "-fffff".
        return if (v.length == 6 && v.toIntOrNull(16) != null) v else null
    }

    /** Two colours derived from [hex] via HSL: a hue-shifted lighter one and the complement. */
    fun complementary(hex: String): Pair<String, String> {
        // Unparsable input falls back to white, which has zero saturation, so both derived colours
        // come out grey.
        val rgb = hex.toIntOrNull(16) ?: 0xffffff
        val r = ((rgb shr 16) and 0xff) / 255.0
        val g = ((rgb shr 8) and 0xff) / 255.0
        val b = (rgb and 0xff) / 255.0
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        var l = (mx + mn) / 2
        var h = 0.0
        var s = 0.0
        if (mx != mn) {
            val d = mx - mn
            // Standard HSL saturation; l above 0.5 divides by the distance from white instead of
            // black.
            s = if (l > 0.5) d / (2 - mx - mn) else d / (mx + mn)
            h = when (mx) {
                // Adding 6 wraps negative hue into range before the divide by 6 maps it into 0 to
                // 1.
                r -> (g - b) / d + (if (g < b) 6 else 0)
                g -> (b - r) / d + 2
                else -> (r - g) / d + 4
            } / 6
        }
        // Shifts hue by 30 degrees; pure red (h 0) gives h 1/12, an orange.
        val shiftedHue = (1.0 / 12 + h) % 1.0
        // Lightens by 0.15 but caps at 0.85, so a colour at l 0.8 gets 0.85 rather than 0.95.
        val l2 = minOf(0.85, l + 0.15)
        // The second colour is the 180-degree complement at the original saturation and lightness.
        return hslToHex(shiftedHue, s, l2) to hslToHex((h + 0.5) % 1.0, s, l)
    }

    private fun hslToHex(h: Double, s: Double, l: Double): String {
        val q = if (l < 0.5) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        fun hue(t0: Double): Double {
            var t = t0
            // Offsets of plus or minus 1/3 can leave 0 to 1, so t is wrapped back once.
            if (t < 0) t += 1; if (t > 1) t -= 1
            return when {
                t < 1.0 / 6 -> p + (q - p) * 6 * t
                t < 1.0 / 2 -> q
                t < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - t) * 6
                else -> p
            }
        }
        // Grey input has no hue, so all channels equal lightness.
        val (r, g, b) = if (s == 0.0) Triple(l, l, l) else Triple(hue(h + 1.0 / 3), hue(h), hue(h - 1.0 / 3))
        return "%02x%02x%02x".format(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255))
    }
}
