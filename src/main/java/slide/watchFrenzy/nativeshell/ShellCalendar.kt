package slide.watchFrenzy.nativeshell

import android.content.Context
import slide.watchFrenzy.PhoneDataPublisher

/** The shell's calendar push: the next events go to the watch once calendar access is granted. */
internal object ShellCalendar {
    /**
     * Suspends until the publisher finishes, so call it from a coroutine.
     */
    suspend fun push(context: Context) = PhoneDataPublisher.publishCalendarNextIfAvailable(context)
}
