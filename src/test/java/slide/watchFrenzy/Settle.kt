package slide.watchFrenzy

import android.os.Looper
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, giving background threads up to about 5 s. */
fun settle(done: () -> Boolean = { true }) {
    // 250 rounds with a 20 ms sleep make the 5 s budget; done is checked after each idle, so a
    // condition that already holds returns without sleeping.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("did not settle")
}

/** The backend's answer to a GET of [path], read back after a job; an error status throws. */
fun server(path: String) = JSONObject(URL(DevFeatures.serverURL + path).readText())
