package slide.watchFrenzy.nativeshell

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

/** Releases the preview MediaPlayer when the section leaves composition. */
class SoundsSectionDisposable(private val players: Array<MediaPlayer?>) : DisposableEffectResult {
    /**
     * Slot 0 is the only player slot read or cleared here, so any other entries are left
     * untouched.
     */
    override fun dispose() {
        players[0]?.release()
        // Nulling the slot after release keeps later code from reusing a released player and makes
        // a second dispose a no-op.
        players[0] = null
    }
}
