/*
 * Calls ShellCalendar.push and then ShellLiveData.push with the same Context.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context

private suspend fun pushLiveAsk(c: Context) {
	ShellCalendar.push(c); ShellLiveData.push(c)
}
