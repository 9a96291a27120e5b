/*
 * Forwards a composable call to onboardingLambda35, passing the five captured values in a fixed
 * order, followed by the Composer and the changed flags.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.Composer

class OnboardingScreenKtExternalSyntheticLambda35(
    private val firstText: String,
    private val devices: List<OnboardDevice>,
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val secondText: String,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        return onboardingLambda35(firstText, devices, firstAction, secondAction, secondText, composer, changed)
    }
}
