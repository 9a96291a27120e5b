package slide.watchFrenzy.nativeshell

/** A rendered gradient — [Radial]'s stop defaults to 0.75. */
internal sealed interface Grad {
    /**
     * Both colours are packed into Long values; the angle is in degrees.
     */
    data class Linear(val deg: Float, val hi: Long, val lo: Long) : Grad
    /**
     * The centre sits at cx, cy; stop defaults to 0.75 when omitted.
     */
    data class Radial(val cx: Float, val cy: Float, val hi: Long, val lo: Long, val stop: Float = 0.75f) : Grad
}
