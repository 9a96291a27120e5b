package slide.watchFrenzy.nativeshell

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val CARD_FRAME_PX = 720

/**
 * The share card of template [t] for [face], made once and kept in [cards]: the face's image (the
 * studio render in [live] first for a [draft], else the downloaded face bytes) as one JPEG frame,
 * composed onto the template by the server. The "stock" card is that frame alone. Null when there
 * is no image yet or the card can't be made.
 */
internal suspend fun shareSheetCard(
    cards: MutableMap<String, in ByteArray>,
    live: ShareLive,
    draft: Boolean,
    face: Face,
    faceBytes: MutableState<ByteArray?>,
    t: String,
): ByteArray? {
    (cards[t] as? ByteArray)?.let { return it }
    val liveBytes = withContext(Dispatchers.IO) { live.image.takeIf { it.isFile }?.readBytes() }
    val src = (if (draft) liveBytes ?: faceBytes.value else faceBytes.value ?: liveBytes) ?: return null
    val card = try {
        val frame = withContext(Dispatchers.Default) { cardFrame(src) } ?: return null
        if (t == "stock") frame
        else composeCards(t, face.shape, face.title, CARD_FRAME_PX, listOf(frame)).firstOrNull() ?: return null
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return null
    }
    cards[t] = card
    return card
}

/** The image scaled into a square [CARD_FRAME_PX] frame over black, as JPEG. */
private fun cardFrame(bytes: ByteArray): ByteArray? {
    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val out = Bitmap.createBitmap(CARD_FRAME_PX, CARD_FRAME_PX, Bitmap.Config.ARGB_8888)
    val scale = CARD_FRAME_PX.toFloat() / maxOf(src.width, src.height)
    val w = (src.width * scale).toInt().coerceAtLeast(1)
    val h = (src.height * scale).toInt().coerceAtLeast(1)
    Canvas(out).apply {
        drawColor(Color.BLACK)
        drawBitmap(Bitmap.createScaledBitmap(src, w, h, true), (CARD_FRAME_PX - w) / 2f, (CARD_FRAME_PX - h) / 2f, null)
    }
    return ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/**
 * Shares [face] to [d]: with [bytes] (the card) as an image when given, else the face's page
 * link. A destination with a package goes to that app when installed; MeWe gets the link copied
 * first; anything else goes through the system chooser.
 */
internal suspend fun share(context: Context, face: Face, d: Destination, bytes: ByteArray?) {
    val text = "${face.title} ${face.shareUrl}".trim()
    val intent = Intent(Intent.ACTION_SEND)
    if (bytes != null) {
        val file = withContext(Dispatchers.IO) {
            File(context.cacheDir, "exports/share-${face.id}.jpg").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        intent.type = "text/plain"
    }
    intent.putExtra(Intent.EXTRA_TEXT, text)
    if (d == Destination.MeWe) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(face.title, face.shareUrl))
        Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
    }
    val direct = d.pkg?.let { pkg -> Intent(intent).setPackage(pkg).takeIf { it.resolveActivity(context.packageManager) != null } }
    val launch = direct ?: Intent.createChooser(intent, "Share ${face.title}")
    if (context !is android.app.Activity) launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(launch) }
        .onFailure { Toast.makeText(context, "Couldn't share this face", Toast.LENGTH_SHORT).show() }
}
