package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val EditAccent = Color(0xFFA855F7)
private val EditRed = Color(0xFFF87171)
private const val AVATAR_PX = 512
private const val BANNER_W = 1080

/** The avatar: the centred square, at most [AVATAR_PX] a side. */
internal fun Bitmap.centerSquare(): Bitmap {
    val side = minOf(width, height)
    val square = Bitmap.createBitmap(this, (width - side) / 2, (height - side) / 2, side, side)
    return if (side > AVATAR_PX) Bitmap.createScaledBitmap(square, AVATAR_PX, AVATAR_PX, true) else square
}

/** The banner: the centred 3:1 band, at most [BANNER_W] wide. */
internal fun Bitmap.bannerSized(): Bitmap {
    val h = minOf(height, width / 3).coerceAtLeast(1)
    val w = (h * 3).coerceAtMost(width)
    val band = Bitmap.createBitmap(this, (width - w) / 2, (height - h) / 2, w, h)
    return if (w > BANNER_W) Bitmap.createScaledBitmap(band, BANNER_W, BANNER_W / 3, true) else band
}

/**
 * Edit the signed-in user's profile: banner and avatar images, username (checked free as it is typed),
 * profile link, bio, website and social handles, and whether the face they wear shows. Saving goes back.
 */
@Composable
fun EditProfileScreen(active: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = active, onBack = onBack)
    val ctx = LocalContext.current
    val activity = ctx as? NativeShellActivity
    val scope = rememberCoroutineScope()
    val user = remember(activity?.sessionVersion) { ShellSession.current }
    var original by remember { mutableStateOf<ProfileForm?>(null) }
    var form by remember { mutableStateOf(ProfileForm()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    val submitError = remember { mutableStateOf<String?>(null) }
    val avatar = remember { mutableStateOf<Bitmap?>(null) }
    val banner = remember { mutableStateOf<Bitmap?>(null) }
    var saving by remember { mutableStateOf(false) }
    var nameStatus by remember { mutableStateOf(Status(false, null)) }
    var slugStatus by remember { mutableStateOf(Status(false, null)) }
    var pickTarget by remember { mutableStateOf("avatar") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            submitError.value = null
            pickProfileImage(pickTarget, ctx, uri, submitError, avatar, banner)
        }
    }

    LaunchedEffect(user?.id) {
        val id = user?.id ?: return@LaunchedEffect
        try {
            val loaded = ShellApi.profileForm(id)
            original = loaded
            form = loaded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = "Couldn't load your profile. Please try again."
        }
    }
    // The current username and link count as free but show no mark; others are asked a moment after typing stops.
    LaunchedEffect(form.username, original) {
        val current = original?.username ?: return@LaunchedEffect
        val v = form.username.trim()
        if (v.isEmpty() || v == current) {
            nameStatus = if (v.isEmpty()) Status(false, null) else Status(false, true, showOk = false)
            return@LaunchedEffect
        }
        nameStatus = Status(true, null)
        delay(500)
        nameStatus = Status(false, ShellApi.profileFieldFree("username", v))
    }
    LaunchedEffect(form.slug, original) {
        val current = original?.slug ?: return@LaunchedEffect
        val v = form.slug.trim().lowercase()
        if (v.isEmpty() || v == current) {
            slugStatus = Status(false, true, showOk = false)
            return@LaunchedEffect
        }
        slugStatus = Status(true, null)
        delay(500)
        slugStatus = Status(false, ShellApi.profileFieldFree("slug", v))
    }

    fun pick(target: String) {
        pickTarget = target
        picker.launch("image/*")
    }

    fun save() {
        val me = user ?: return
        if (saving || original == null) return
        val f = form.copy(username = form.username.trim(), slug = form.slug.trim().lowercase())
        submitError.value = when {
            f.username.length < 3 -> "Usernames need at least 3 characters"
            nameStatus.available == false -> "That username is taken"
            slugStatus.available == false -> "That profile link is taken"
            else -> null
        }
        if (submitError.value != null) return
        saving = true
        scope.launch {
            val err = ShellApi.saveProfile(me.id, f, avatar.value?.submitErrUnder5MiB(), banner.value?.submitErrUnder10MiB())
            saving = false
            if (err != null) {
                submitError.value = err
                return@launch
            }
            // The drawer and account pages show the session's name, so a new one is kept there too.
            if (f.username != me.username) {
                ShellSession.save(me.copy(username = f.username))
                activity?.let { it.sessionVersion = it.sessionVersion + 1 }
            }
            onBack()
        }
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF111827), Color.Black, Color(0xFF111827))))) {
        if (user == null) {
            Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Sign in to edit your profile", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Sign In",
                    Modifier.padding(top = 16.dp).clip(CircleShape).background(Color.White)
                        .clickable { activity?.signInRequested = true }.padding(horizontal = 22.dp, vertical = 10.dp),
                    color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        } else if (original == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                if (loadError != null) Text(loadError!!, color = EditRed, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(32.dp))
                else ShellSpinner(color = EditAccent)
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = shellHeaderInset)
                    .navigationBarsPadding().imePadding().padding(bottom = 32.dp),
            ) {
                // Banner, with the avatar over its lower edge; each opens the image picker.
                Box(Modifier.fillMaxWidth()) {
                    Box(Modifier.fillMaxWidth().aspectRatio(3f).background(Color.White.copy(alpha = 0.06f)).clickable { pick("banner") }) {
                        ProfileImage(banner.value, "https://cdn.facehub.example/users/banner_${user.id}_w1080.webp", Modifier.fillMaxSize())
                        Text("Change banner", Modifier.align(Alignment.BottomEnd).padding(8.dp).clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 10.dp, vertical = 5.dp), color = Color.White, fontSize = 12.sp)
                    }
                    Box(
                        Modifier.align(Alignment.BottomStart).offset(x = 16.dp, y = 40.dp).size(88.dp).clip(CircleShape)
                            .background(Color(0xFF2A2340)).border(3.dp, Color.Black, CircleShape).clickable { pick("avatar") },
                    ) {
                        ProfileImage(avatar.value, "https://cdn.facehub.example/users/${user.id}_w256.webp", Modifier.fillMaxSize())
                    }
                }
                Column(
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 56.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    ProfileField("Username", form.username) { form = form.copy(username = it) }
                    StatusNote(nameStatus, "Username is available", "That username is taken")
                    ProfileField("Profile link", form.slug, prefix = "/user/") { form = form.copy(slug = it) }
                    StatusNote(slugStatus, "Link is available", "That link is taken or not valid")
                    ProfileField("Bio", form.bio, singleLine = false) { form = form.copy(bio = it) }
                    ProfileField("Website", form.website) { form = form.copy(website = it) }
                    ProfileField("Instagram", form.instagram, prefix = "@") { form = form.copy(instagram = it) }
                    ProfileField("X (Twitter)", form.twitter, prefix = "@") { form = form.copy(twitter = it) }
                    ProfileField("Facebook", form.facebook) { form = form.copy(facebook = it) }
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Hide what I'm wearing", color = Color.White, fontSize = 16.sp)
                            Text("Your profile won't show the face on your watch", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                        }
                        Switch(
                            checked = form.hideWearing,
                            onCheckedChange = { form = form.copy(hideWearing = it) },
                            colors = SwitchDefaults.colors(checkedTrackColor = EditAccent),
                        )
                    }
                    submitError.value?.let { Text(it, color = EditRed, fontSize = 14.sp) }
                    Text(
                        if (saving) "Saving..." else "Save",
                        Modifier.fillMaxWidth().alpha(if (saving) 0.6f else 1f).clip(RoundedCornerShape(12.dp)).background(Color.White)
                            .clickable(enabled = !saving) { save() }.padding(vertical = 14.dp),
                        color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    )
                }
            }
        }
        CategoryHeader("Edit Profile", onBack)
    }
}

/** A picked image once there is one, else the one the server has. */
@Composable
private fun ProfileImage(picked: Bitmap?, url: String, modifier: Modifier) {
    if (picked != null) Image(picked.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
    else AsyncImage(model = url, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

@Composable
private fun StatusNote(status: Status, ok: String, taken: String) {
    when {
        status.checking -> Text("Checking...", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
        status.available == false -> Text(taken, color = EditRed, fontSize = 13.sp)
        status.available == true && status.showOk -> Text(ok, color = Color(0xFF4ADE80), fontSize = 13.sp)
    }
}

@Composable
private fun ProfileField(
    label: String,
    value: String,
    singleLine: Boolean = true,
    prefix: String? = null,
    onChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f))
                .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            prefix?.let { Text(it, color = Color.White.copy(alpha = 0.4f), fontSize = 16.sp) }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.weight(1f).then(if (singleLine) Modifier else Modifier.heightIn(min = 72.dp)),
                singleLine = singleLine,
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(
                    capitalization = if (singleLine) KeyboardCapitalization.None else KeyboardCapitalization.Sentences,
                    autoCorrectEnabled = !singleLine,
                ),
                cursorBrush = SolidColor(EditAccent),
            )
        }
    }
}
