/*
 * When the Compose effect disposes, releases the media player held in the shared array's first
 * slot.
 */
package slide.watchFrenzy.nativeshell

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

class StudioEditorSoundDisposable(private val players: Array<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        players[0]?.release()
        // Clearing the slot makes a repeated dispose do nothing.
        players[0] = null
    }
}
