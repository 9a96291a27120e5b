/*
 * Clears the cache by deleting shell_home.json from the app's internal files directory.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import java.io.File

internal object HomeCache {
    fun clear(context: Context) {
        // If the file is missing, delete() just returns false, which is ignored here.
        File(context.filesDir, "shell_home.json").delete()
    }
}
