package slide.watchFrenzy

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, giving background threads up to about 5 s. */
fun settle(done: () -> Boolean = { true }) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("did not settle")
}
