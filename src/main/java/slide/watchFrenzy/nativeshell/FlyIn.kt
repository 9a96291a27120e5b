package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

/** Run the fly-in progress to 1, slowing down towards the end. */
internal suspend fun flyIn(fly: Animatable<Float, AnimationVector1D>) {
    // Suspends 520 ms; progress changes fast early and eases into 1 at the end.
    fly.animateTo(1f, tween(520, easing = LinearOutSlowInEasing))
}
