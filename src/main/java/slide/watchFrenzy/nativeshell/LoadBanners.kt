/*
 * Stores fetched banners in the home state; any non-cancellation exception leaves an empty list.
 */
package slide.watchFrenzy.nativeshell

import java.util.concurrent.CancellationException

internal suspend fun loadBanners(state: HomeState) {
    state.banners = try {
        ShellApi.banners()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
