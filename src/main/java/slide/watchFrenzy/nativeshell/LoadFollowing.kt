/*
 * Copies up to twelve followed faces into home state; a failure returns early, keeping the old
 * value.
 */
package slide.watchFrenzy.nativeshell

import java.util.concurrent.CancellationException

internal suspend fun loadFollowing(state: HomeState) {
    val following = try {
        ShellApi.following()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return
    }
    state.following = following.take(12).map { (face, _) -> face }
}
