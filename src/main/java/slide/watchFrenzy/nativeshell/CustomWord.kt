/*
 * Compose-observable holder pairing a word's editable text with an optional bitmap image.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The constructor argument only seeds the state; writes to either property recompose the readers.
 */
private class CustomWord(text: String) {
    var text by mutableStateOf(text)
    var image by mutableStateOf<Bitmap?>(null)
}
