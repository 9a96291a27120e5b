/*
 * Groups an account's identity and profile data as plain strings, with an optional token.
 */
package slide.watchFrenzy.nativeshell

data class ShellUser(
    val id: String,
    val username: String,
    val email: String,
    val role: String,
    val purchases: String,
    val token: String = ""
)
