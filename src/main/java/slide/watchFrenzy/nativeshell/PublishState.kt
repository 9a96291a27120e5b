/*
 * Publish progress: still working, done with an id and update flag, or failed with a message.
 */
package slide.watchFrenzy.nativeshell

sealed interface PublishState {
    data object Working : PublishState
    data class Done(val id: String, val update: Boolean) : PublishState
    data class Failed(val message: String) : PublishState
}
