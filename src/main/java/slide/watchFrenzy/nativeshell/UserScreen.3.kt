/*
 * Backs the actions of a user profile screen. A signed-in follow toggle marks itself pending,
 * plays a haptic tap and sends the inverted follow value to ShellApi in a coroutine; the shared
 * MutableState flags change only when the server accepts. Menu items close the menu before they
 * copy or share the profile URL, open the edit screen, draft a report email or open the rank
 * dialog. A Stat composable shows a rolling number over a dimmed label.
 */
package slide.watchFrenzy.nativeshell

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onPrimaryAction(
    context: Context,
    haptics: Haptics,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    following: MutableState<Boolean>,
    profile: Profile,
    received: MutableState<Boolean>,
) {
    // Signed-out users get no request; the flag is set only when the context really is a
    // NativeShellActivity, otherwise nothing happens.
    if (!ShellApi.isSignedIn()) {
        (context as? NativeShellActivity)?.signInRequested = true
        return
    }
    // Pending is raised before the coroutine starts so the UI can block repeated taps while the
    // request runs.
    setPending(pending, true)
    haptics.tap()
    // The target is read from the current follow flag: following true sends false, and false sends
    // true.
    val newState = !isSheetOpen(following)
    scope.launch {
        updateFollowState(profile, newState, following, received, pending)
    }
}

internal fun shareUser(context: Context, profile: Profile) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, profile.shareUrl)
    }
    // A null chooser title leaves the system chooser with its default heading.
    context.startActivity(Intent.createChooser(send, null))
}

@Composable
internal fun userMenuItems(
    context: Context,
    profile: Profile,
    isMe: Boolean,
    nav: ShellNav,
    viewerRank: String,
    menu: MutableState<Boolean>,
    showRank: MutableState<Boolean>,
    scope: ColumnScope
) {
    // Every item's click handler closes the menu first, then acts.
    DropdownMenuItem(text = { }, onClick = { copyLink(context, profile, menu) }, leadingIcon = { })
    DropdownMenuItem(text = { }, onClick = { setMenuOpen(menu, false); shareUser(context, profile) }, leadingIcon = { })
    // Exactly one of edit or report appears: edit for the viewer's own profile, report for anyone
    // else.
    if (isMe) {
        DropdownMenuItem(text = { }, onClick = { openEditProfile(nav, menu) }, leadingIcon = { })
    } else {
        DropdownMenuItem(text = { }, onClick = { reportUser(scope, menu, context, profile) }, leadingIcon = { })
    }
    if (!isMe) {
        // The rank item appears only on other users' profiles, and only when the viewer's rank is
        // exactly "A" or "S". Any other value, including an empty string, hides it.
        if (viewerRank == "A" || viewerRank == "S") {
            DropdownMenuItem(text = { }, onClick = { setMenuOpen(menu, false); setDialogOpen(showRank, true) }, leadingIcon = { })
        }
    }
}

private fun copyLink(context: Context, profile: Profile,menu: MutableState<Boolean>) {
    setMenuOpen(menu, false)
    // The cast assumes the clipboard service exists. The clip is labelled "Profile" and holds only
    // the share URL.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(
        ClipData.newPlainText("Profile", profile.shareUrl)
    )
    Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
}

private fun openEditProfile(nav: ShellNav,menu: MutableState<Boolean>) {
    setMenuOpen(menu, false)
    nav.push(ShellScreen.EditProfile)
}

private fun reportUser(
    scope: ColumnScope,
    menu: MutableState<Boolean>,
    context: Context,
    profile: Profile,
) {
    setMenuOpen(menu, false)
    // Opening the mail app may fail when none is installed; that is ignored.
    runCatching {
        // ACTION_SENDTO with a mailto URI limits the targets to email apps. The subject carries
        // the profile id, and the prefilled body carries the name and URL.
        val sendto = Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:support@mail.example")).apply {
            putExtra(Intent.EXTRA_SUBJECT, "Report User ${profile.id}")
            putExtra(
                Intent.EXTRA_TEXT,
                "User: ${profile.name}\nURL: ${profile.shareUrl}\n\nPlease add reasons for reporting below:\n",
            )
        }
        context.startActivity(sendto)
    }
}

/**
 * Only reorders the arguments for setSheetOpen.
 */
private fun setSheetOpenFromFlag(z: Boolean, show: MutableState<Boolean>) {
    setSheetOpen(show, z)
}
/**
 * The result flag is cleared at once. The launched search then sets showRank to true only if rank
 * is not blank.
 */
private fun clearAndLaunch(scope: CoroutineScope, res: MutableState<Boolean>,rank: String,showRank: MutableState<Boolean>) {
    setDialogOpen(res, false)
    scope.launch { searchUser(rank,showRank) }
}
/**
 * Clears the focus flag, then the search sets isSearch from whether query is blank.
 */
private fun onTextChanged(scope: CoroutineScope, res: MutableState<Boolean>, query: String,isSearch: MutableState<Boolean>,it: String) {
    setFocused(res, false)
    scope.launch { searchUserByText(query,isSearch) }
}

@Composable
internal fun Stat(value: Int, label: String) {
    Column {
        // Int::toString formats without grouping, so 1200 renders as "1200".
        RollingCount(value,
            TextStyle(
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
            Int::toString,
        )
        // The label uses white at 60% alpha, set 2dp below the number.
        Text(
            text = label,
            modifier=Modifier.padding(top=2.dp),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp,
            letterSpacing = 1.sp,
        )
    }
}

// ---- State accessors ----
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Sends the follow change; the local state flips and [received] is set only once the server accepted it.
private suspend fun updateFollowState(
    profile: Profile,
    next: Boolean,
    following: MutableState<Boolean>,
    received: MutableState<Boolean>,
    pending: MutableState<Boolean>,
) {
    if (ShellApi.setFollowing(profile.id, next)) {
        following.value = next
        received.value = true
    }
    // Pending is cleared whether or not the server accepted, so a rejected toggle leaves following
    // unchanged but re-enabled.
    pending.value = false
}

// The rank dialog's searches: each shows its result flag once there is something to search for.
private suspend fun searchUser(rank: String, shown: MutableState<Boolean>) { shown.value = rank.isNotBlank() }

/**
 * For example, a query of "  " hides the result and "ab" shows it.
 */
private suspend fun searchUserByText(query: String, shown: MutableState<Boolean>) { shown.value = query.isNotBlank() }
