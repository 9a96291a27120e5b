/*
 * Exception type with the fixed message "Sign in" and no extra state.
 */
package slide.watchFrenzy.nativeshell

class StudioSignInNeeded : Exception("Sign in")
