package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.ScrollState

// Scrolls the battles content back to the top.
private suspend fun ScrollState.scrollToTopBattles() {
    // Offset 0 is the top; scrollTo jumps there without animating.
    scrollTo(0)
}
