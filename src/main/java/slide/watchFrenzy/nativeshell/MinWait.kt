package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.delay

/** Minimum hold after a pick, so the lock-in moment is always visible. */
internal suspend fun minWait() {
    // Holds for 700 ms whatever the caller does.
    delay(700L)
}
