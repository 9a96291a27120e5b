package slide.watchFrenzy.nativeshell

import kotlin.math.PI
import kotlin.math.atan2

/**
 * Sorts segments clockwise by their angle around the image center,
 * starting from the top (12 o'clock = 0).
 */
class SegmentAngleComparator(
    private val w: Int,
    private val h: Int
) : Comparator<Found> {
    override fun compare(o1: Found, o2: Found): Int {
        // Negating dy turns screen y-down into up, so atan2(dx, up) gives 0 at 12 o'clock, growing
        // clockwise.
        val rawAngle1 = atan2(o1.cx - w/2.0, -(o1.cy - h/2.0))
        // Maps atan2's (-π, π] range onto [0, 2π) so left-side segments sort last.
        val angle1 = if (rawAngle1 < 0) rawAngle1 + 2*PI else rawAngle1
        val rawAngle2 = atan2(o2.cx - w/2.0, -(o2.cy - h/2.0))
        val angle2 = if (rawAngle2 < 0) rawAngle2 + 2*PI else rawAngle2
        return angle1.compareTo(angle2)  // top (0°) first, clockwise
    }
}
