package slide.watchFrenzy.nativeshell

import android.content.Context
import android.util.Log
import java.io.File

// Copies the current design directory to `external-files-dir/design`,
// replacing whatever was there before.
private suspend fun dumpStudioDesign(ctx: Context, dir: java.io.File) {
    val pub = File((ctx as NativeShellActivity).getExternalFilesDir(null), "design")
    // Delete first, since overwrite only replaces matching paths and files since removed from the
    // design would survive.
    pub.deleteRecursively()
    dir.copyRecursively(pub, overwrite = true)
    Log.d("StudioDump", pub.path)
}
