/*
 * Turns nested-scroll callbacks into a Compose-observable scrolling flag. Both connection hooks
 * stamp the time and set the flag. watchIdle must be kept running in a coroutine, or the flag
 * never clears: it polls every 100 ms and resets the flag after 200 ms without motion.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlinx.coroutines.delay

/**
 * Tracks whether any nested-scroll traffic is in flight. [connection]
 * only observes scrolling and consumes nothing.
 */
class VideoGate {
    /**
     * Monotonic System.nanoTime stamp of the latest motion, used only as a difference.
     */
    private var last = 0L
    var scrolling by mutableStateOf(false)
        private set

    val connection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            if (available != Offset.Zero) mark()
            return Offset.Zero
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            if (consumed != Offset.Zero) mark()
            return Offset.Zero
        }
    }

    private fun mark() {
        last = System.nanoTime()
        scrolling = true
    }

    /** Never returns; clears [scrolling] once no motion was seen for 200 ms. */
    suspend fun watchIdle() {
        while (true) {
            delay(100)
            // With 100 ms polling, the flag clears between 200 and about 300 ms after the last
            // motion.
            if (scrolling && System.nanoTime() - last > 200_000_000L) scrolling = false
        }
    }
}
