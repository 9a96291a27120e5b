/*
 * Keeps battles data in Compose state: load reads the saved JSON once per process, and refresh
 * swaps in network data and saves its JSON.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/** Persistent state for the current Battles week: disk copy loaded once,
 *  network refresh kept and rewritten to disk. */
object BattlesCache {
    /**
     * Set before the file is read, so a missing or bad file is not retried.
     */
    private var loaded = false
    var data by mutableStateOf<BattlesData?>(null)

    fun file(c: Context) = File(c.filesDir, "battles_current.json")

    fun load(c: Context) {
        if (loaded) return
        loaded = true
        // Any read or parse error leaves data unchanged.
        runCatching { data = BattlesApi.parse(JSONObject(file(c).readText())) }
    }

    suspend fun refresh(c: Context) {
        // A failed fetch leaves both data and the file untouched.
        runCatching { BattlesApi.current() }.onSuccess { fresh ->
            data = fresh
            BattlesApi.lastJson?.let { j ->
                withContext(Dispatchers.IO) {
                    runCatching { file(c).writeText(j.toString()) }
                }
            }
        }
    }
}
