package slide.watchFrenzy.nativeshell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** The shell's tab glyphs, drawn as solid `ImageVector` paths (24dp, filled white,
 *  even-odd fill). Path data is SVG's `d` syntax, parsed by `PathParser`. */
object TabIcons {

    internal fun solid(name: String, vararg paths: String): ImageVector {
        val b = ImageVector.Builder(name, 24.dp, 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        // Each path string becomes its own path, so even-odd fill only punches holes within one
        // string.
        for (d in paths) b.addPath(PathParser().parsePathString(d).toNodes(),
            pathFillType = PathFillType.EvenOdd, fill = SolidColor(Color.White))
        return b.build()
    }

    /** Rounded rect as an SVG path with arc corners (left, top, right, bottom in viewport units). */
    internal fun rr(x0: Float, y0: Float, x1: Float, y1: Float, rad: Float) =
        "M${x0 + rad},${y0}H${x1 - rad}A$rad,$rad 0 0 1 $x1,${y0 + rad}V${y1 - rad}A$rad,$rad 0 0 1 ${x1 - rad},$y1" +
            "H${x0 + rad}A$rad,$rad 0 0 1 $x0,${y1 - rad}V${y0 + rad}A$rad,$rad 0 0 1 ${x0 + rad},${y0}Z"

    /** Full circle as a pair of half arcs. */
    internal fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0Z"

    // house
    val house = solid("House",
        "M11.1 2.9a1.4 1.4 0 0 1 1.8 0l8.6 7.2a1 1 0 0 1-.64 1.77H19.5V20a1.8 1.8 0 0 1-1.8 1.8H15V16a1.2 1.2 0 0 0-1.2-1.2h-3.6A1.2 1.2 0 0 0 9 16v5.8H6.3A1.8 1.8 0 0 1 4.5 20v-8.13H3.14a1 1 0 0 1-.64-1.77z")

    // ascending bars
    val chartColumn = solid("ChartColumn", rr(2.5f, 12.5f, 7.5f, 21f, 1.6f), rr(9.5f, 7.5f, 14.5f, 21f, 1.6f),
        rr(16.5f, 3f, 21.5f, 21f, 1.6f))

    // watch (solid body, punched screen via EvenOdd)
    val watch = solid("Watch",
        "M8.6 2.2h6.8l.9 3.3H7.7z",
        "M7.7 18.5h8.6l-.9 3.3H8.6z",
        rr(5f, 5f, 19f, 19f, 4.2f) + rr(7.2f, 7.2f, 16.8f, 16.8f, 2.6f),
        rr(19f, 9.6f, 20.4f, 12.6f, 0.6f))

    // compass with a punched-out needle
    val compass = solid("Compass",
        circle(12f, 12f, 10f) +
            "M16.6 7.4l-2.6 6.1a1 1 0 0 1-.5.5L7.4 16.6l2.6-6.1a1 1 0 0 1 .5-.5z")

    // play triangle in a circle
    val circlePlay = solid("CirclePlay",
        circle(12f, 12f, 10f) + "M10 8.4a.8.8 0 0 1 1.2-.7l5 3.6a.8.8 0 0 1 0 1.3l-5 3.6a.8.8 0 0 1-1.2-.7z")
}
