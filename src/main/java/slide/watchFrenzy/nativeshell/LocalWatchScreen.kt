/*
 * Shows a watch design that arrived as a loose file and offers to open it in Studio. The design
 * document is loaded from the screen's directory, and a snapshot is rendered once the screen has
 * settled. Data flows one way: the directory gives doc, doc plus settled gives image, and until
 * image exists the frame shows the design's background colour and its name. Navigation goes
 * through a ShellNav built here, which forwards pushes to the hosting NativeShellActivity. The
 * open button guards itself with the opening flag, so a tap while a draft is being made does
 * nothing.
 */
package slide.watchFrenzy.nativeshell

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A .watch opened from outside the app (a link or a file): its design, rendered when the renderer
 * is there, with its layers counted; it can be copied into Studio as a new draft and opened there,
 * where it is published and sent like any design.
 */
@Composable
fun LocalWatchScreen(screen: ShellScreen.LocalWatch, active: Boolean, settled: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? NativeShellActivity
    val scope = rememberCoroutineScope()
    // prepare is empty and push forwards to setScreenRequested, so pushes do nothing when the
    // context is not a NativeShellActivity; the nav is rebuilt only when that activity changes.
    val nav = remember(activity) { ShellNav(prepare = {}, push = { s -> activity?.setScreenRequested(s) }) }
    var doc by remember { mutableStateOf<StudioDoc?>(null) }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // Kept as a MutableState object rather than a delegate, so the click lambda and the launched
    // coroutine both read and write the live value.
    val opening = remember { mutableStateOf(false) }
    BackHandler(active, onBack)

    // Keyed on the directory, so another file reloads. A load that throws leaves doc null, which
    // hides the layer line and stops the render effect from running.
    LaunchedEffect(screen.dir) {
        doc = runCatching { StudioDoc.load(File(screen.dir)) }.getOrNull()
    }
    // The render waits for the push to settle, so it does not compete with the slide-in.
    LaunchedEffect(settled, doc) {
        val d = doc ?: return@LaunchedEffect
        // The effect restarts whenever settled or doc changes; the image == null check stops a
        // second render once the first has landed.
        if (settled && image == null) {
            // The render runs off the main thread at 720. A null snapshot leaves image null, so
            // the name placeholder stays in place.
            image = withContext(Dispatchers.Default) { StudioApi.snapshot(d.xml, File(screen.dir), 720, false) }?.asImageBitmap()
        }
    }
    // A blank or "R" shape is drawn round; any other shape code gets a square with corners at 22
    // percent of its size.
    val shape = if (screen.shape.isBlank() || screen.shape == "R") CircleShape else RoundedCornerShape(22)

    Column(Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White,
                modifier = Modifier.clip(CircleShape).clickable { onBack() }.padding(10.dp).size(24.dp),
            )
            Text(
                screen.name, Modifier.padding(horizontal = 8.dp), color = Color.White, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // A square frame as wide as the screen, inset 36dp on every side.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).padding(36.dp), contentAlignment = Alignment.Center) {
            // bg_color is read as hex and made opaque by OR-ing in 0xFF000000, so "FF8800" becomes
            // 0xFFFF8800. A missing or unparsable value falls back to dark grey.
            Box(
                // Until a render is there, the design's background colour stands for it.
                Modifier.fillMaxSize().clip(shape).background(
                    doc?.root?.get("bg_color")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color(0xFF1C1C1E)
                ),
                contentAlignment = Alignment.Center,
            ) {
                val img = image
                // Crop fills the clipped frame, so the render's corners are cut to the circle or
                // rounded shape.
                if (img != null) Image(img, screen.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text(screen.name, Modifier.padding(24.dp), color = Color.White.copy(alpha = 0.7f), fontSize = 20.sp)
            }
        }
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(screen.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // For 12 layers and shape "R" this gives "12 layers · shape R". With zero layers and a
            // blank shape both parts drop out and the text is empty.
            doc?.let { d ->
                Text(
                    listOfNotNull(d.layers.size.takeIf { it > 0 }?.let { "$it layers" }, screen.shape.takeIf { it.isNotBlank() }?.let { "shape $it" })
                        .joinToString(" · "),
                    Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp,
                )
            }
            LocalWatchButton(if (opening.value) "Opening…" else "Open in Studio", Color.White.copy(alpha = 0.1f), Color.White) {
                // Taps during an open are ignored, so a double tap cannot start two drafts.
                if (opening.value) return@LocalWatchButton
                opening.value = true
                scope.launch {
                    val draft = try {
                        // The Face takes the file name without its extension as id, the screen's
                        // name, the shape (defaulting to "R" like the frame), and 0 and null for
                        // the rest. It is passed together with the file.
                        customizeDraft(context, Face(File(screen.file).nameWithoutExtension, screen.name, screen.shape.ifBlank { "R" }, 0, null), File(screen.file))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) { null }
                    // The flag is reset before navigating, so the button is ready again when the
                    // user comes back.
                    opening.value = false
                    if (draft != null) nav.push(ShellScreen.StudioEditor(draft))
                    else Toast.makeText(context, "Couldn't open this watch in Studio", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // A bottom spacer that keeps the button clear of the navigation bar.
        Box(Modifier.height(32.dp).navigationBarsPadding())
    }
}

/**
 * A full-width 54dp rounded button; the whole box is the touch target.
 */
@Composable
private fun LocalWatchButton(label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    Box(
        Modifier.padding(top = 14.dp).fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp)).background(bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}
