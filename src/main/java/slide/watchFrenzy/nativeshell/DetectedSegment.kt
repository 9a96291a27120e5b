/*
 * Holds one found item's color string, integer x, y, w and h, and Double cx and cy.
 */
package slide.watchFrenzy.nativeshell

data class Found(
    val color: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val cx: Double,
    val cy: Double
)
