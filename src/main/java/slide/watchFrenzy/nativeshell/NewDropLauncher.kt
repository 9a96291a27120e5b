package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts a new drop: [open] asks a signed-out user to sign in, else opens the photo/video picker. */
class NewDropLauncher(val open: () -> Unit)

/**
 * The new-drop launcher and its content: the picked photo or video is copied into the cache (a
 * video with a cover frame) and the new-drop screen is pushed with it. The content shows a spinner
 * while the copy runs and the reason when it fails; it is drawn above the screen that uses it.
 */
@Composable
fun rememberNewDropLauncher(nav: ShellNav): Pair<NewDropLauncher, @Composable () -> Unit> {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var preparing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * A cancelled pick gives a null uri and changes nothing.
     */
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        preparing = true
        // The copy runs on IO; a failure's message, or a stock one, becomes the shown error.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { copyDropMedia(context, uri) } }
                .onSuccess { nav.push(ShellScreen.NewDrop(it)) }
                .onFailure { error = it.message ?: "Couldn't open this file" }
            // The spinner is cleared after both success and failure.
            preparing = false
        }
    }
    /**
     * Rebuilt only when the picker changes, so callers keep the same launcher across
     * recompositions.
     */
    val launcher = remember(picker) {
        NewDropLauncher {
            // A signed-out user never reaches the picker; the activity is asked to show sign-in
            // instead.
            if (!ShellApi.isSignedIn()) (context as? NativeShellActivity)?.setSignInRequested(true)
            else picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
    }
    val content: @Composable () -> Unit = {
        if (preparing) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), Alignment.Center) {
                ShellSpinner(color = ShellAccent)
            }
        }
        error?.let { msg ->
            Box(Modifier.fillMaxSize().padding(24.dp), Alignment.BottomCenter) {
                // Tapping the message dismisses it.
                Text(
                    msg, color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 120.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF7F1D1D)).clickable { error = null }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        }
    }
    return launcher to content
}

/** Copies the picked media into the cache; a video also gets a JPEG cover of its first frame. */
private fun copyDropMedia(context: Context, uri: Uri): DropMedia {
    // An unknown type is treated as an image and saved as .jpg.
    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
    val video = type.startsWith("video/")
    val dir = File(context.cacheDir, "drops").apply { mkdirs() }
    // One timestamp names both the file and its cover, for example drop_123.mp4 and
    // drop_123_cover.jpg.
    val stamp = System.currentTimeMillis()
    val file = File(dir, "drop_$stamp.${if (video) "mp4" else "jpg"}")
    // A null stream becomes an IOException, and its message is what the screen shows.
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        ?: throw IOException("Couldn't open this file")
    val cover = if (!video) null else {
        val frame = MediaMetadataRetriever().run {
            // Any read error gives null, which fails the whole copy below; release runs either
            // way.
            try {
                setDataSource(file.path)
                getFrameAtTime(0)
            } catch (e: Exception) {
                null
            } finally {
                release()
            }
        } ?: throw IOException("Couldn't read this video")
        // The cover is saved as a JPEG at quality 85.
        File(dir, "drop_${stamp}_cover.jpg").also { f -> f.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
    }
    return DropMedia(file, video, type, cover)
}
