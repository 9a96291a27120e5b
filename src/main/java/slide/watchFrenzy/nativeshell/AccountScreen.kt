/*
 * Builds the account management screen, showing either a sign-in prompt or the settings list
 * depending on whether ShellSession has a current user. All form and dialog state is remembered
 * Compose state inside AccountScreen. The change-password button passes the field values and
 * setter lambdas to changePassword, which validates them, calls AccountApi.changePassword on the
 * screen's coroutine scope and writes the results back through those lambdas. The delete flow
 * opens an overlay whose confirm button stays disabled until the typed text equals DELETE. It then
 * calls AccountApi.deleteAccount and, on success, signs out and navigates back. OptionRow and
 * PasswordField are stateless pieces reused by the list and the form.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Red colours error text, the delete button label and the confirmation cursor. RedBorder outlines
 * the error banner and the delete controls. Purple is only the cursor colour in PasswordField.
 */
private val Red = Color(0xFFF87171)
private val RedBorder = Color(0x80EF4444)
private val Purple = Color(0xFFA855F7)

/** Account settings: email summary of the current [ShellSession] user, a red-bordered
 * error banner, "Other Options" card (My Designs / Edit Profile / Change Password
 * (inline expandable form) / Sign Out), and a red delete-account card with a typed
 * confirmation dialog. Signed-out state shows just a Sign In pill.
 */
@Composable
fun AccountScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // This handler is registered first, so the dialog handler below, registered later, takes
    // priority while it is enabled. Back only reaches onBack when no delete dialog is showing.
    BackHandler(enabled = active, onBack = onBack)
    val context = LocalContext.current
    // Null when the screen is hosted outside NativeShellActivity. Every later activity?. call then
    // does nothing, and the user is read only once because the remember key stays null.
    val activity = context as? NativeShellActivity
    val scope = rememberCoroutineScope()
    // Re-read whenever the session changes (sign-in / sign-out).
    val sessionVersion = activity?.sessionVersion
    // Keyed on sessionVersion so the cached user is read again whenever the activity reports a new
    // session value. Without the key, signing in or out would leave a stale user on screen.
    val user = remember(sessionVersion) { ShellSession.current }

    // Change-password inline form state.
    var showPasswordForm by remember { mutableStateOf(false) }
    // The three password fields live here, not in PasswordField, so changePassword can read them
    // and clear them after a successful change.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var passwordSuccess by remember { mutableStateOf(false) }
    // Set true before the network call starts. It disables the submit button through canSubmit, so
    // repeated taps cannot send a second request.
    var passwordBusy by remember { mutableStateOf(false) }

    // Delete account dialog state.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var deleteConfirmText by remember { mutableStateOf("") }
    // While true, the backdrop, the Cancel button and the back handler all refuse to close the
    // dialog. The dialog stays up until the delete request returns.
    var isDeleting by remember { mutableStateOf(false) }
    // Shown in the red banner under the email. Only a failed delete sets it in this code.
    var accountError by remember { mutableStateOf<String?>(null) }

    // Enabled only while the dialog is open. During a deletion it still consumes the back press
    // but does nothing, so back can neither close the dialog nor leave the screen mid-request.
    BackHandler(enabled = active && showDeleteDialog) {
        if (!isDeleting) showDeleteDialog = false
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF111827), Color.Black, Color(0xFF111827)),
                ),
            ),
    ) {
        // Signed-out branch: only a prompt and a Sign In pill, with none of the option or delete
        // sections.
        if (user == null) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Sign in to manage your account",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Sign In",
                    Modifier
                        .padding(top = 16.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable {
                            // Only raises a flag on the activity; the sign-in itself is handled
                            // elsewhere. If context is not NativeShellActivity the tap has no
                            // effect.
                            activity?.signInRequested = true
                        }
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        } else {
            // verticalScroll is applied before the paddings, so the header inset and side padding
            // scroll with the content. shellHeaderInset leaves room for the CategoryHeader drawn
            // over this column later in the Box.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = shellHeaderInset)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
            ) {
                Text(
                    "Account Settings",
                    Modifier.fillMaxWidth(),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // A blank email is hidden entirely rather than shown as an empty line.
                if (user.email.isNotBlank()) {
                    Text(
                        user.email,
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // The banner appears only while accountError is non-null, between the email and
                // the options card.
                accountError?.let {
                    Text(
                        it,
                        Modifier
                            .padding(top = 20.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0x33EF4444))
                            .border(1.dp, RedBorder, RoundedCornerShape(10.dp))
                            .padding(14.dp),
                        color = Color(0xFFFECACA),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Other Options card
                Text(
                    "Other Options",
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 36.dp, bottom = 14.dp),
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                        .padding(vertical = 8.dp),
                ) {
                    // My Designs opens the user's own page, using the id and username of the
                    // cached user.
                    OptionRow(ShellIcons.grid, "My Designs") {
                        nav.push(ShellScreen.User(user.id, user.username))
                    }
                    OptionRow(ShellIcons.profile, "Edit Profile") {
                        nav.push(ShellScreen.EditProfile)
                    }
                    // Each tap flips the form open or closed and clears any earlier error. The
                    // typed field values are kept while the form is hidden.
                    OptionRow(ShellIcons.key, "Change Password") {
                        showPasswordForm = !showPasswordForm
                        passwordError = null
                    }
                    // The form is laid out inside the options card, between Change Password and
                    // Sign Out, and its indent lines it up with the row labels after the icon.
                    AnimatedVisibility(showPasswordForm) {
                        Column(
                            Modifier.padding(start = 56.dp, end = 20.dp, top = 4.dp, bottom = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            PasswordField(currentPassword, { currentPassword = it }, "Current Password")
                            PasswordField(newPassword, { newPassword = it }, "New Password")
                            PasswordField(confirmPassword, { confirmPassword = it }, "Confirm New Password")
                            // Validation messages from changePassword and error strings returned
                            // by AccountApi.changePassword both appear here.
                            passwordError?.let {
                                Text(it, color = Red, fontSize = 13.sp)
                            }
                            if (passwordSuccess) {
                                Text(
                                    "Password changed successfully!",
                                    color = Color(0xFF4ADE80),
                                    fontSize = 13.sp,
                                )
                            }
                            // Checked on every recomposition. All three fields must be non-empty
                            // and no request in flight. Matching and length are checked later, in
                            // changePassword, so the button can be enabled for input that will
                            // still be rejected.
                            val canSubmit = currentPassword.isNotEmpty() &&
                                newPassword.isNotEmpty() &&
                                confirmPassword.isNotEmpty() &&
                                !passwordBusy
                            // The dimmed alpha only hints at the disabled state; clickable(enabled
                            // = canSubmit) is what actually blocks taps.
                            Text(
                                if (passwordBusy) "Changing..." else "Change Password",
                                Modifier
                                    .fillMaxWidth()
                                    .alpha(if (canSubmit) 1f else 0.5f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color.White.copy(alpha = 0.10f))
                                    .border(1.dp, Color.White.copy(alpha = 0.20f), RoundedCornerShape(10.dp))
                                    .clickable(enabled = canSubmit) {
                                        // changePassword is not composable and cannot own state,
                                        // so it receives the current values plus lambdas that
                                        // write into the remembered state above. Writes made later
                                        // from its coroutine still update this screen's state.
                                        changePassword(
                                            scope = scope,
                                            userId = user.id,
                                            newPassword = newPassword,
                                            confirmPassword = confirmPassword,
                                            currentPassword = currentPassword,
                                            passwordError = { passwordError = it },
                                            passwordSuccess = { passwordSuccess = it },
                                            passwordBusy = { passwordBusy = it },
                                            setCurrentPassword = { currentPassword = it },
                                            setNewPassword = { newPassword = it },
                                            setConfirmPassword = { confirmPassword = it },
                                            setShowPasswordForm = { showPasswordForm = it },
                                        )
                                    }
                                    .padding(vertical = 12.dp),
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Sign Out clears the session through AccountApi and then leaves the screen
                    // right away, without waiting on any result.
                    OptionRow(ShellIcons.logOut, "Sign Out") {
                        AccountApi.signOut(context as? NativeShellActivity)
                        onBack()
                    }
                }

                // Danger zone
                Column(
                    Modifier
                        .padding(top = 24.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .border(1.dp, Color(0x4DEF4444), RoundedCornerShape(16.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Delete Account",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "WARNING: This action cannot be undone!",
                        Modifier.padding(top = 8.dp),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Your user page and watch faces will all be removed from the WatchMaker platform.",
                        Modifier.padding(top = 8.dp),
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Opening the dialog always clears the confirmation text first, so text typed
                    // in an earlier attempt cannot pre-enable Confirm Delete.
                    Text(
                        "Delete my account",
                        Modifier
                            .padding(top = 16.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, RedBorder, RoundedCornerShape(8.dp))
                            .clickable {
                                deleteConfirmText = ""
                                showDeleteDialog = true
                            }
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                        color = Red,
                        fontSize = 15.sp,
                    )
                }

                Spacer(Modifier.height(24.dp))
            }
        }

        // Drawn after the scrolling content so it sits on top of it in the Box. The delete overlay
        // comes later still and covers the header too.
        CategoryHeader("Manage Account", onBack)

        // Delete confirmation dialog overlay.
        if (showDeleteDialog && user != null) {
            // The full-screen backdrop dims everything behind it. Tapping it closes the dialog
            // unless a deletion is running; indication = null suppresses the ripple.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { if (!isDeleting) showDeleteDialog = false },
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier
                        .padding(32.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1C1C1E))
                        .border(1.dp, Color(0x4DEF4444), RoundedCornerShape(16.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { /* absorb taps so the backdrop doesn't dismiss */ }
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Delete your account?",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Your user page and watch faces will all be removed. This action cannot be undone.",
                        Modifier.padding(top = 8.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Type DELETE to confirm",
                        Modifier.padding(top = 14.dp, bottom = 8.dp),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                    )
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.4f))
                            .border(1.dp, RedBorder, RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The placeholder shares the Box with the text field and is drawn only
                        // while nothing has been typed.
                        if (deleteConfirmText.isEmpty()) {
                            Text(
                                "Type DELETE",
                                color = Color.White.copy(alpha = 0.4f),
                                fontSize = 15.sp,
                            )
                        }
                        // The keyboard is asked for capitals and no autocorrect, but these are
                        // only hints. Typed lowercase text stays lowercase.
                        BasicTextField(
                            value = deleteConfirmText,
                            onValueChange = { deleteConfirmText = it },
                            Modifier.fillMaxWidth(),
                            singleLine = true,
                            textStyle = TextStyle(
                                color = Color.White, fontSize = 15.sp,
                                textAlign = TextAlign.Center,
                            ),
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrectEnabled = false,
                            ),
                            cursorBrush = SolidColor(Red),
                        )
                    }
                    Row(
                        Modifier.padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "Cancel",
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                                .clickable(enabled = !isDeleting) { showDeleteDialog = false }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 15.sp,
                        )
                        // An exact, case-sensitive comparison: "DELETE" enables the button, but
                        // "delete" or "DELETE " with a trailing space does not.
                        val canDelete = deleteConfirmText == "DELETE" && !isDeleting
                        Row(
                            Modifier
                                .alpha(if (canDelete) 1f else 0.5f)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, RedBorder, RoundedCornerShape(8.dp))
                                .clickable(enabled = canDelete) {
                                    // Set before launching, so the button, Cancel, the backdrop
                                    // and back are all locked out before the request starts.
                                    isDeleting = true
                                    scope.launch {
                                        val err = AccountApi.deleteAccount(user.id)
                                        // Both flags are reset whatever the outcome, so the dialog
                                        // closes on failure as well as on success.
                                        isDeleting = false
                                        showDeleteDialog = false
                                        // A non-null result is an error message: it goes to the
                                        // banner and the user stays signed in. A null result is
                                        // treated as success, so the session is signed out and the
                                        // screen closes.
                                        if (err != null) {
                                            accountError = err
                                        } else {
                                            AccountApi.signOut(activity)
                                            onBack()
                                        }
                                    }
                                }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A small spinner sits before the label while the request runs, and
                            // the label changes to Deleting....
                            if (isDeleting) {
                                ShellSpinner(
                                    Modifier.size(14.dp),
                                    Red,
                                    2.dp,
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(
                                if (isDeleting) "Deleting..." else "Confirm Delete",
                                color = Red,
                                fontSize = 15.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width tappable row: icon, label and a right chevron. The label's weight(1f) takes the
 * spare width and pushes the chevron to the far end. Both icons pass a null content description
 * because the label text carries the meaning.
 */
@Composable
private fun OptionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
        Text(
            label,
            Modifier
                .padding(start = 12.dp)
                .weight(1f),
            color = Color.White,
            fontSize = 16.sp,
        )
        Icon(
            ShellIcons.chevronRight,
            null,
            Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.3f),
        )
    }
}

/**
 * A single-line masked input with an overlaid placeholder. The caller holds the value, and each
 * edit is passed to onChange without being changed. PasswordVisualTransformation only masks what
 * is drawn; the value passed back stays the real text. The keyboard is asked for password input
 * without autocorrect.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, placeholder: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.4f))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        if (value.isEmpty()) {
            Text(placeholder, color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                autoCorrectEnabled = false,
            ),
            cursorBrush = SolidColor(Purple),
        )
    }
}

/**
 * Any earlier error is cleared first, then the checks run in order: mismatch, then length. For
 * example, new "abc" and confirm "abd" report a mismatch, while "abc12" twice fails the
 * six-character minimum. Only input that passes both marks the form busy and calls
 * AccountApi.changePassword in a coroutine on scope, where a non-null result is shown as the
 * error. On success the three fields are emptied, the success message stays for 2000 ms, and then
 * the form is hidden and the message cleared. rememberCoroutineScope cancels the coroutine if the
 * screen leaves composition, so that final step may not run.
 */
private fun changePassword(
    scope: CoroutineScope,
    userId: String,
    newPassword: String,
    confirmPassword: String,
    currentPassword: String,
    passwordError: (String?) -> Unit,
    passwordSuccess: (Boolean) -> Unit,
    passwordBusy: (Boolean) -> Unit,
    setCurrentPassword: (String) -> Unit,
    setNewPassword: (String) -> Unit,
    setConfirmPassword: (String) -> Unit,
    setShowPasswordForm: (Boolean) -> Unit,
) {
    passwordError(null)
    if (newPassword != confirmPassword) {
        passwordError("Passwords do not match")
        return
    }
    if (newPassword.length < 6) {
        passwordError("Password must be at least 6 characters")
        return
    }
    passwordBusy(true)
    scope.launch {
        val err = AccountApi.changePassword(userId, currentPassword, newPassword)
        passwordBusy(false)
        if (err != null) {
            passwordError(err)
        } else {
            passwordSuccess(true)
            setCurrentPassword("")
            setNewPassword("")
            setConfirmPassword("")
            delay(2000)
            setShowPasswordForm(false)
            passwordSuccess(false)
        }
    }
}
