/*
 * Checks two things: the move of data from the external files directory's old layout, and the scan
 * of a face package. The first test writes a watch XML, an image, a font and a small preview. It
 * then expects the watch to be indexed by id and name with its preview copied, a build to zip the
 * listed entries in order, and an export to toast its count. The second test expects the two raw
 * XML files to yield both needs, and a missing file to yield no location need.
 */
package slide.watchFrenzy

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LegacyDataTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val legacy = ctx.getExternalFilesDir("")!!

    /**
     * Creates parent directories first, so nested paths such as watches/w1.xml can be written into
     * an empty directory.
     */
    private fun put(path: String, text: String) = File(legacy, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun legacyWatchesAreIndexedBuiltAndExported() {
        // The layer's path holds two names split by a backtick. Only a.png is written, and the zip
        // must list images/a.png alone. The font attribute "Mono" must come out as fonts/Mono.ttf.
        put("watches/w1.xml", """<watch name="Sunrise"><layer path="a.png`b.png" font="Mono"/></watch>""")
        put("images/a.png", "A")
        put("fonts/Mono.ttf", "F")
        put("preview_small/w1.jpg", "P")
        LegacyMigrator.migrateIfNeeded(ctx)
        val storage = StudioStorage(ctx)
        assertEquals(listOf("w1" to "Sunrise"), storage.getWatches().map { it.id to it.name })
        assertTrue(File(ctx.filesDir, "studio/previews/w1.jpg").exists())

        assertTrue(LegacyMigrator.buildWatchIfNeeded(ctx, "w1"))
        val names = ZipFile(storage.getWatchFile("w1")).use { z -> z.entries().toList().map { it.name } }
        assertEquals(listOf("watch.xml", "preview.jpg", "images/a.png", "fonts/Mono.ttf"), names)

        LegacyExport.exportAll(ctx)
        // Waits until a toast has been shown, because the export reports its result later.
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Exported 1 watches to Downloads", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanFindsWhatTheFaceNeedsFromThePhone() {
        val apk = File(ctx.cacheDir, "face.apk")
        ZipOutputStream(apk.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("res/raw/watchface.xml")); z.write("<x p=\"a.complications.CalendarEvent\"/>".toByteArray())
            z.putNextEntry(ZipEntry("res/raw/watch.xml")); z.write("<c data_points=\"{!wf_temp}\"/>".toByteArray())
        }
        // The two entries are written into one zip, and together they must set both flags.
        assertEquals(WatchComplicationScanner.Result(needsLocation = true, needsCalendar = true), WatchComplicationScanner.scan(apk))
        assertFalse(WatchComplicationScanner.scan(File(ctx.cacheDir, "missing.apk")).needsLocation)
    }
}
