/*
 * Deletes the account for the account screen. Both flags are cleared whatever the result, then it
 * either signs out and goes back or shows an error.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

private suspend fun deleteAccount(user: ShellUser, activity: NativeShellActivity, onBack: () -> Unit,
                                  deleting: MutableState<Boolean>, confirmDelete: MutableState<Boolean>,
                                  error: MutableState<String>) {
    val ok = AccountApi.delete(user.id)
    deleting.value = false
    confirmDelete.value = false
    if (ok) { AccountApi.signOut(activity); onBack() } else error.value = "Failed to delete account"
}
