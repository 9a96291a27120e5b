/*
 * Shows a face's thumbnail, loaded asynchronously by Coil, filling all the space its parent gives
 * and cropped to fit, with the face title as its accessibility description.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage

/** A face's thumbnail filling its parent, cropped. */
@Composable
internal fun FaceThumbFill(face: Face, modifier: Modifier = Modifier) {
    // The caller's modifier is kept, and fillMaxSize is added after it.
    AsyncImage(
        model = ShellImages.thumb(LocalContext.current, face),
        contentDescription = face.title,
        modifier = modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}
