/*
 * Speaks text through one shared engine, created on first use; text requested before the engine is
 * ready is held and spoken once it reports success.
 */
package lorriza.render

import android.content.Context
import android.speech.tts.TextToSpeech

/** Lazily created, process-wide text-to-speech. */
object Speech {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun say(context: Context, text: String) {
        val engine = tts
        if (engine != null && ready) {
            // QUEUE_FLUSH cuts off whatever is still being spoken.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "wm-tap")
            return
        }
        // Only the latest text is kept. If initialization fails, ready stays false and later calls
        // only replace this text.
        pending = text
        if (tts == null) {
            tts = TextToSpeech(context.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
                if (ready) pending?.let { p ->
                    pending = null
                    tts?.speak(p, TextToSpeech.QUEUE_FLUSH, null, "wm-tap")
                }
            }
        }
    }
}
