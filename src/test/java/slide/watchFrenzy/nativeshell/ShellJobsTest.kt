/*
 * Builds a minimal .watch zip holding one watch.xml and checks that view intents for such a file
 * resolve to NativeShellActivity. It then starts the activity with the file and follows Open in
 * Studio into the editor.
 */
package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import watchfrenzy.host.Screen

/** The shell's own jobs through the app's start: a .watch file opened from elsewhere. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellJobsTest {
    @Before fun start() = startShellApp()

    @Test
    fun aWatchFileOpenedFromAFileManagerIsImportedAndOpensInStudio() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "a.watch")
        // The zip needs only the watch.xml entry, with a name and one layer, for the import to
        // succeed.
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("watch.xml"))
            it.write("<Watch name=\"Aurora Import\" shape=\"R\"><Layer id=\"l1\"/></Watch>".toByteArray())
        }
        // Android hands the file to the app as a file manager opens it, with no type or the type it comes with.
        val typed = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files.example/Download/a.watch"), "application/octet-stream")
        // A content URI with the generic octet-stream type must also resolve to the shell.
        assertEquals(NativeShellActivity::class.java.name, app.packageManager.resolveActivity(typed, 0)?.activityInfo?.name)
        val open = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        val handler = app.packageManager.resolveActivity(open, 0)!!.activityInfo
        assertEquals(NativeShellActivity::class.java.name, handler.name)

        // A stored watch skips onboarding, so the start goes straight to the import.
        chooseWatch()
        // setClassName aims the intent at the resolved handler explicitly.
        val activity = Screen.start(NativeShellActivity::class.java, open.setClassName(app, handler.name)).get()
        shows(activity, "Open in Studio")
        Screen.tap("Open in Studio")
        // Add a Layer shows that the studio editor has opened on the imported design.
        shows(activity, "Add a Layer")
    }
}
