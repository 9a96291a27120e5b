/*
 * Runs the sign-in and account-creation flow. SignInScreen holds the form state, checks the fields
 * locally and then sends either an email and password or a Google id token to the server, while
 * AuthField draws each input. The email and password path ends in signInScreenFinish, which clears
 * loading and, on success, saves the session before closing the screen. The Google path hands the
 * same error and loading states to signInWithGoogle. That is why those two states are kept as
 * MutableState objects instead of delegated vars.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import slide.watchFrenzy.FCMTokenManager
import slide.watchFrenzy.R

private val SignInAccent = Color(0xFFA855F7)
private val SignInRed = Color(0xFFF87171)
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/**
 * Sign in, or create an account ([signUp] picks which form shows first): email and password, a username
 * too for a new account, or a Google account. A success saves the session, bumps the activity's
 * sessionVersion and closes the screen.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun SignInScreen(signUp: Boolean, active: Boolean, onBack: () -> Unit) {
    // Back is handled here only while [active] is true.
    BackHandler(enabled = active, onBack = onBack)
    val context = LocalContext.current
    // This is null when the screen is hosted outside NativeShellActivity; then the Google button
    // is hidden and sessionVersion is not bumped.
    val activity = context as? NativeShellActivity
    val scope = rememberCoroutineScope()
    // Starts from [signUp], but remember keeps the user's toggle and ignores later changes to the
    // parameter.
    var creating by remember { mutableStateOf(signUp) }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // emailState drives the status line under the email field; emailNote holds the refusal text
    // whenever the state is Bad.
    var emailState by remember { mutableStateOf(FieldState.None) }
    var emailNote by remember { mutableStateOf<String?>(null) }
    val submitInView = remember { BringIntoViewRequester() }
    // Read during composition, so the effect below restarts each time the keyboard shows or hides.
    val imeVisible = WindowInsets.isImeVisible

    // Keeps the submit button above the keyboard once it has opened.
    LaunchedEffect(imeVisible) { submitInViewAfterIme(imeVisible, submitInView) }

    // A new account's email is checked a moment after typing stops; sign-in checks nothing.
    LaunchedEffect(creating, email) {
        val e = email.trim()
        // Cleared first so an old refusal doesn't stay on screen while a new check runs.
        emailNote = null
        if (!creating || !EMAIL.matches(e)) {
            emailState = FieldState.None
            return@LaunchedEffect
        }
        emailState = FieldState.Checking
        // The effect is keyed on email, so each keystroke cancels the running check during this
        // delay; only the text that stays still for 500ms reaches the server.
        delay(500)
        // null means the check gave no verdict; first says the email is free, and second picks
        // which refusal message shows.
        val answer = shellApiEmailAvailable(e)
        emailState = when {
            // A failed check shows nothing and doesn't block submit, since submit only stops on
            // Bad.
            answer == null -> FieldState.None
            answer.first -> FieldState.Ok
            else -> FieldState.Bad
        }
        emailNote = when {
            answer == null || answer.first -> null
            answer.second -> "This email can't be used for a new account"
            else -> "An account with this email already exists"
        }
    }

    val google = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        GoogleSignIn.getSignedInAccountFromIntent(result.data).addOnCompleteListener { task ->
            val account = if (task.isSuccessful) task.result else null
            // An account without an email is treated like backing out of the picker, so it shows
            // no error.
            val pick = account?.email?.let { GooglePick(account.displayName.orEmpty(), it, account.idToken) }
            val token = pick?.idToken
            if (pick == null || token == null || activity == null) {
                // Backing out of the picker is no error; an account without a token is.
                loading.value = false
                if (pick != null) error.value = "Google sign-in failed. Please try again."
            } else {
                // Runs in the composition's scope; signInWithGoogle gets error and loading so it
                // can report and end the attempt.
                scope.launch { signInWithGoogle(pick.name, pick.email, token, context, activity, onBack, error, loading) }
            }
        }
    }

    fun submit() {
        // Stops a second request while one is already running.
        if (loading.value) return
        val e = email.trim()
        // The first failing rule wins, so the order sets the message. For example, a new account
        // with a blank username and a bad email shows only "Please choose a username".
        error.value = when {
            creating && username.isBlank() -> "Please choose a username"
            !EMAIL.matches(e) -> "Please enter a valid email"
            password.isEmpty() -> "Please enter your password"
            // Only a new account enforces the 6-character minimum; sign-in accepts any non-empty
            // password.
            creating && password.length < 6 -> "Password must be at least 6 characters"
            // Only a definite Bad verdict blocks the form; while the check is Checking or None,
            // the server decides.
            creating && emailState == FieldState.Bad -> emailNote
            else -> null
        }
        if (error.value != null) return
        loading.value = true
        scope.launch {
            val result = try {
                if (creating) ShellApi.signUp(username.trim(), e, password) else ShellApi.signIn(e, password)
            } catch (c: CancellationException) {
                throw c
            } catch (x: Exception) {
                AuthResult.Error("Network error. Please try again.")
            }
            signInScreenFinish(context, activity, onBack, error, loading, result)
        }
    }

    // A Box, so the CategoryHeader added last draws over the scrolling column.
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF111827), Color.Black, Color(0xFF111827)))),
    ) {
        // Top padding clears the header, and imePadding lets the column scroll its content above
        // the keyboard.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = shellHeaderInset)
                .navigationBarsPadding().imePadding().padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                if (creating) "Create Account" else "Sign In",
                Modifier.fillMaxWidth(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Text(
                if (creating) "Like faces, follow designers and keep your designs." else "Welcome back.",
                Modifier.fillMaxWidth().padding(bottom = 8.dp), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // The username field appears only when creating; its text stays in state when
            // switching modes.
            if (creating) AuthField(username, { username = it }, "Username", KeyboardType.Text, ImeAction.Next)
            AuthField(email, { email = it }, "Email", KeyboardType.Email, ImeAction.Next)
            when (emailState) {
                FieldState.Checking -> Text("Checking email...", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                FieldState.Ok -> Text("Email is available", color = Color(0xFF4ADE80), fontSize = 13.sp)
                FieldState.Bad -> emailNote?.let { Text(it, color = SignInRed, fontSize = 13.sp) }
                FieldState.None -> {}
            }
            // The keyboard's Done key submits the same way as the button.
            AuthField(password, { password = it }, "Password", KeyboardType.Password, ImeAction.Done, onDone = ::submit)
            error.value?.let { Text(it, color = SignInRed, fontSize = 14.sp) }
            // submitInView is attached to this row, so submitInViewAfterIme scrolls to it; the row
            // is dimmed and not clickable while loading.
            Row(
                Modifier.fillMaxWidth().bringIntoViewRequester(submitInView).alpha(if (loading.value) 0.6f else 1f)
                    .clip(RoundedCornerShape(12.dp)).background(Color.White).clickable(enabled = !loading.value) { submit() }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (loading.value) {
                    ShellSpinner(Modifier.size(16.dp), Color.Black)
                    Box(Modifier.width(8.dp))
                }
                Text(if (creating) "Create Account" else "Sign In", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // Google sign-in hands the session to the activity, so it is offered only inside it.
            if (activity != null) {
                Text(
                    "Continue with Google",
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                        .clickable(enabled = !loading.value) {
                            // Loading is set before the picker opens, and the launcher callback
                            // clears it when the user backs out.
                            error.value = null
                            loading.value = true
                            // Asking for an id token with the web client id is what gives the
                            // account an idToken; without one, the callback shows the failure
                            // message.
                            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(context.getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build()
                            google.launch(GoogleSignIn.getClient(context, options).signInIntent)
                        }
                        .padding(vertical = 14.dp),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                )
            }
            Text(
                if (creating) "Already have an account? Sign in" else "Don't have an account? Create one",
                Modifier.fillMaxWidth().clip(CircleShape).clickable(enabled = !loading.value) {
                    // Switching modes clears the error but keeps the typed fields; the email
                    // effect restarts because it is keyed on creating.
                    creating = !creating
                    error.value = null
                }.padding(vertical = 10.dp),
                color = SignInAccent, fontSize = 15.sp, textAlign = TextAlign.Center,
            )
        }
        // Drawn after the column so it sits on top; the empty title leaves only the back control's
        // action.
        CategoryHeader("", onBack)
    }
}

/**
 * BasicTextField has no placeholder of its own, so the hint is a Text behind it. The Password
 * keyboard type also switches on masking. Only onDone is set, so other IME actions keep their
 * default handling.
 */
@Composable
private fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    type: KeyboardType,
    action: ImeAction,
    onDone: () -> Unit = {},
) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Shown only while the field is empty, and drawn first so typed text covers it.
        if (value.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = 0.4f), fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = type, imeAction = action, autoCorrectEnabled = false),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            cursorBrush = SolidColor(SignInAccent),
        )
    }
}

/**
 * Ends a sign-in attempt with its [result]: a success keeps the session, tells the notification
 * registration who is signed in, bumps the activity's sessionVersion and calls [onDone]; an error is
 * shown. Loading ends either way.
 */
internal fun signInScreenFinish(
    context: Context,
    activity: NativeShellActivity?,
    onDone: () -> Unit,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    result: AuthResult,
) {
    // Loading ends first, so the button comes back whichever way the attempt went.
    loading.value = false
    when (result) {
        is AuthResult.Ok -> {
            error.value = null
            ShellApi.saveSession(context, result.user)
            // Given the application context, so notification registration is tied to the new user
            // id.
            FCMTokenManager(context.applicationContext).setUserId(result.user.id)
            // Bumping sessionVersion signals the activity that the session changed; without an
            // activity this step is skipped.
            activity?.let { it.sessionVersion = it.sessionVersion + 1 }
            // Called last, after the session is stored.
            onDone()
        }
        is AuthResult.Error -> error.value = result.message
    }
}
