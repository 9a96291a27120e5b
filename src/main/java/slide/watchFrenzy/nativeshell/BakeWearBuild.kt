package slide.watchFrenzy.nativeshell

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the wear composition for this design and copies the result into
// external-files-dir/wear-build, replacing any earlier build there.
private suspend fun bakeWearBuild(doc: StudioDoc, dir: java.io.File, ctx: Context) {
    val cacheDir = (ctx as NativeShellActivity).cacheDir
    val built = StudioPublishApi.wearBuild(doc, dir, cacheDir)
    val pub = File(ctx.getExternalFilesDir(null), "wear-build")
    // Clear the previous build so files it had but this build lacks don't remain.
    pub.deleteRecursively()
    // The copy is blocking file IO, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        built.copyRecursively(pub, overwrite = true)
    }
    Log.d("StudioBake", pub.path)
}
