/*
 * Defines a closed set of onboarding steps; only Detected carries a value, an id string.
 */
package slide.watchFrenzy.nativeshell

internal sealed interface OnboardStep {
    data object Welcome : OnboardStep
    data object Detect : OnboardStep
    data class Detected(val id: String) : OnboardStep
    data object Select : OnboardStep
    data object SignIn : OnboardStep
}
