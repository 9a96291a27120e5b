package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.TextUnit
import coil.compose.AsyncImage

/**
 * A collection's preview: one image filling the box, or the first four as a 2x2 collage; with
 * none, a watch glyph at [fontSize].
 */
@Composable
internal fun FacePreviewImage(previewUrls: Array<String>, fontSize: TextUnit, modifier: Modifier = Modifier) {
    when (previewUrls.size) {
        0 -> Box(modifier, contentAlignment = Alignment.Center) {
            Text("\u231A", color = Color.White.copy(alpha = 0.5f), fontSize = fontSize)
        }
        1 -> AsyncImage(model = previewUrls[0], contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
        else -> Column(modifier) {
            previewUrls.take(4).toList().chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    row.forEach { url ->
                        AsyncImage(model = url, contentDescription = null, modifier = Modifier.weight(1f).fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
            }
        }
    }
}
