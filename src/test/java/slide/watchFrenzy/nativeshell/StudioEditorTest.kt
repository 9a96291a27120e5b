/*
 * Robolectric tests, with native graphics, of adding a picked image to a watch-face document and
 * of how edits become undo steps. The editor's state sits in Compose state holders kept as fields:
 * document, history, gesture, dirty flag, selection and toast. The tests pass these holders to the
 * top-level functions pickImage and set and then read them back. png writes a blank PNG of a given
 * size to the cache and returns its file Uri for pick.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioEditorTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new instance, and with it this folder is wiped and made again, so no image
     * saved by another test is found here.
     */
    private val dir = File(ctx.cacheDir, "studio-edit/test").apply { deleteRecursively(); mkdirs() }
    private val doc = mutableStateOf(StudioDoc(XNode("Watch", listOf("shape" to "R"))))
    private val history = mutableStateListOf<StudioDoc>()
    private val gesture = mutableStateOf<String?>(null)
    private val dirty = mutableStateOf(false)
    private val selected = mutableIntStateOf(-1)
    private val toast: MutableState<String?> = mutableStateOf(null)

    private fun png(w: Int, h: Int): Uri {
        val f = File(ctx.cacheDir, "picked-${w}x$h.png")
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /**
     * runBlocking waits for pickImage, and the Unconfined scope starts any coroutine launched in
     * it at once on the calling thread. The holders the tests never read are fresh ones made for
     * each call.
     */
    private fun pick(uri: Uri, option: StudioAddOption?, target: Int = -1) = runBlocking {
        pickImage(dir, selected, mutableStateOf(false), ctx, uri, toast, doc, history, gesture, dirty,
            mutableStateOf(null), mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(null),
            mutableStateOf(option), mutableIntStateOf(target), CoroutineScope(Dispatchers.Unconfined), mutableStateOf(dir))
    }

    private fun option(type: String) = StudioAddOption(type, "", listOf("type" to type), emptyMap(), "image")

    @Test
    fun pickedImageBecomesAFittedLayerAndUndoStep() {
        pick(png(800, 400), option("image"))
        val layer = doc.value.layers.single()
        val saved = File(dir, "images/${layer["path"]}")
        assertTrue(saved.isFile)
        assertEquals(800, BitmapFactory.decodeFile(saved.path).width)
        // The layer is fitted to the face, keeping the image's sides.
        assertEquals("300" to "150", layer["width"] to layer["height"])
        assertEquals(0, selected.intValue)
        assertEquals(1, history.size)
        assertTrue(dirty.value)
    }

    @Test
    fun photoSlotIsSquareAndOnlyOnce() {
        pick(png(600, 300), option("photo_slot"))
        val slot = doc.value.layers.single()
        val bmp = BitmapFactory.decodeFile(File(dir, "images/${slot["path"]}").path)
        assertEquals(bmp.width, bmp.height)
        assertEquals(slot["width"], slot["height"])

        pick(png(200, 200), option("photo_slot"))
        assertEquals(1, doc.value.layers.size)
        assertEquals("A face can only have one photo slot", toast.value)
    }

    @Test
    fun aDragIsOneUndoStep() {
        pick(png(100, 100), option("image"))
        set(doc, history, gesture, dirty, 0, "x", "10", "step:x")
        set(doc, history, gesture, dirty, 0, "x", "20", "step:x")
        // The pick made one entry. Both set calls share the gesture key step:x, so the whole drag
        // adds just one more.
        assertEquals(2, history.size)
        // Clearing the gesture ends the drag, so the next set is a step of its own.
        gesture.value = null
        set(doc, history, gesture, dirty, 0, "shape", "Square")
        assertEquals(3, history.size)
        // The shape brings its image with it.
        assertEquals("shape_square.png", doc.value.layer(0)!!["path"])
        // The newest history entry is the document as it was before the shape change, still
        // holding the dragged x of 20.
        assertEquals("20", history.last().layer(0)!!["x"])
    }
}
