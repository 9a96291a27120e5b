/*
 * Stores fetched designers in the home state; failures other than cancellation store null instead.
 */
package slide.watchFrenzy.nativeshell

import java.util.concurrent.CancellationException

internal suspend fun loadDesigners(state: HomeState) {
    state.designers = try {
        ShellApi.designers()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
