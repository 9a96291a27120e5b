/*
 * When the keyboard is shown, this waits 350 ms and then brings the requester's item into view;
 * otherwise it returns at once.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun submitInViewAfterIme(
    imeVisible: Boolean,
    submitInView: BringIntoViewRequester,
) {
    if (!imeVisible) return
    delay(350)
    submitInView.bringIntoView()
}
