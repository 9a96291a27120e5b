/*
 * Tests the studio's document model and draft storage. StudioDoc parses a watch.xml, finds a
 * layer's subtree, edits by layer index and writes back to xml. StudioApi lists, downloads,
 * duplicates and deletes a designer's server drafts. persist saves a design on the device when
 * signed out and on the server when signed in.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class StudioDraftsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        ShellSession.init(app)
        ShellSession.clear()
    }

    @Test
    fun docReadsLayersAndEditsThemByLayerIndex() = runBlocking {
        val dir = File(app.cacheDir, "doc").apply { mkdirs() }
        // Layer a's parent is g and b's parent is a, so g's subtree is g, a and b; c has no parent
        // and stays out. The Sounds element checks that children other than layers survive an
        // edit.
        File(dir, "watch.xml").writeText("""<?xml version="1.0" encoding="utf-8"?>
            <Watch name="Dial &amp; Co" shape="R"><Sounds><Sound id="s1"/></Sounds>
            <Layer id="g" type="group"/><Layer id="a" parentId="g" type="text" text="Hi"/><Layer id="b" parentId="a"/><Layer id="c"/></Watch>""")
        val doc = StudioDoc.load(dir)
        // The &amp; entity comes back decoded as a plain ampersand.
        assertEquals("Dial & Co", doc.root["name"])
        assertEquals(listOf("g", "a", "b", "c"), doc.layers.map { it["id"] })
        assertEquals(setOf("g", "a", "b"), doc.subtree("g"))
        // update takes an index into doc.layers, so 1 is layer a, and returns a new doc with the
        // change.
        val edited = doc.update(1) { it.with("text", "Bye") }
        assertEquals("Bye", edited.layer(1)?.get("text"))
        // The root's first child is Sounds, whose first child is sound s1, still in place after
        // the edit.
        assertEquals("s1", edited.root.children[0].children[0]["id"])
        // Writing the edited doc to xml and parsing it back gives an equal doc.
        assertEquals(edited, StudioDoc.parse(edited.xml))
    }

    @Test
    fun draftsAreListedDownloadedDuplicatedAndDeleted() = runBlocking {
        ShellApi.signIn("lumen@studio.test", "lumen-pass") as AuthResult.Ok
        assertEquals(listOf("Evening Glow", "Aurora Ring"), StudioApi.drafts().map { it.name })
        // A published face downloads as its draft.
        val watch = File(app.cacheDir, "aurora.watch")
        // download writes the zip to the given file and returns the id of the draft behind the
        // published face.
        assertEquals("dr7Kq2Lm9", StudioApi.download("wf101", watch))
        assertTrue(ZipFile(watch).use { z -> z.getInputStream(z.getEntry("watch.xml")).reader().readText() }.contains("Aurora Ring"))

        StudioApi.duplicate(StudioApi.drafts().first { it.name == "Evening Glow" }, app)
        // The copy is named with a copy suffix and is not published.
        val copy = StudioApi.drafts().first { it.name == "Evening Glow copy" }
        assertEquals(null, copy.publishedId)
        StudioApi.delete(copy)
        // Deleting the copy leaves the two seeded drafts, in their original order.
        assertEquals(listOf("Evening Glow", "Aurora Ring"), StudioApi.drafts().map { it.name })
    }

    @Test
    fun savingKeepsTheDesignOnTheServerWhenSignedInElseOnTheDevice() = runBlocking {
        val dir = File(app.cacheDir, "design").apply { mkdirs() }
        val doc = mutableStateOf(StudioDoc.parse("<Watch name=\"Fresh Face\" shape=\"S\"><Layer id=\"l1\"/></Watch>"))
        val draft = StudioNewDesign.draft("square")
        val draftId = mutableStateOf<String?>(null)
        val dirty = mutableStateOf(true)

        // Signed out, persist writes a local draft, sets draftId to its id and clears dirty.
        persist(draft, app, mutableStateOf(dir), doc, draftId, dirty)
        val local = StudioApi.localDrafts(app).single()
        assertEquals(draftId.value, local.id)
        assertEquals("Fresh Face" to "S", local.name to local.shape)
        assertEquals(false, dirty.value)

        ShellApi.signIn("lumen@studio.test", "lumen-pass") as AuthResult.Ok
        val remoteId = mutableStateOf<String?>(null)
        // Signed in with a fresh id holder, the first persist creates a server draft and the
        // second saves it again, so versionNo reaches 2.
        persist(draft, app, mutableStateOf(dir), doc, remoteId, dirty)
        persist(draft, app, mutableStateOf(dir), doc, remoteId, dirty)
        val saved = StudioApi.drafts().first()
        assertEquals(remoteId.value to 2, saved.id to saved.versionNo)
        assertEquals("Fresh Face", saved.name)
    }
}
