package slide.watchFrenzy.nativeshell

import android.util.Xml
import java.io.File
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * One studio design: the `Watch` root node of a design directory's `watch.xml`. Its `Layer`
 * children are the layers (bottom first); other children (Sounds, ThemeSet, ...) ride along.
 * Immutable: each edit gives a new doc, so the editor keeps them as undo history.
 */
data class StudioDoc(val root: XNode) {

    /** The layers in drawing order. */
    val layers: List<XNode> get() = root.children.filter { it.name == "Layer" }

    /**
     * Indexes only Layer children; out of range gives null.
     */
    fun layer(i: Int): XNode? = layers.getOrNull(i)

    /** The design as the XML written back to `watch.xml`. */
    val xml: String get() = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n${root.xml()}\n"

    /** The id of the layer [id] and of every layer under it through `parentId`. */
    fun subtree(id: String): Set<String> {
        // Repeats full passes until nothing is added, so children listed before their parent are
        // still found. For example, if C has parent B and B has parent A, subtree("A") returns {A,
        // B, C}. A parentId cycle stops because add returns false. Layers without an id are
        // skipped.
        val ids = linkedSetOf(id)
        var grew = true
        while (grew) {
            grew = false
            for (l in layers) {
                val lid = l["id"] ?: continue
                if (l["parentId"] in ids && ids.add(lid)) grew = true
            }
        }
        return ids
    }

    /** A copy with the layer at [i] replaced by [fn] of it; an index with no layer changes nothing. */
    fun update(i: Int, fn: (XNode) -> XNode): StudioDoc {
        // Counts only Layer children, so [i] matches layers. Other children keep their place.
        var n = -1
        return copy(root = root.copy(children = root.children.map { c ->
            if (c.name == "Layer" && ++n == i) fn(c) else c
        }))
    }

    companion object {
        /** Reads `watch.xml` of the design directory [dir]; a design without one is an empty watch. */
        suspend fun load(dir: File): StudioDoc = withContext(Dispatchers.IO) {
            val f = File(dir, "watch.xml")
            // A missing watch.xml gives an empty Watch root instead of failing.
            if (f.isFile) parse(f.readText()) else StudioDoc(XNode("Watch", emptyList()))
        }

        fun parse(xml: String): StudioDoc {
            val p = Xml.newPullParser()
            p.setInput(StringReader(xml))
            // Each open element holds its name, its attributes, its finished children and its text
            // so far.
            val stack = ArrayDeque<Triple<String, List<Pair<String, String>>, Pair<MutableList<XNode>, StringBuilder>>>()
            var root: XNode? = null
            while (true) {
                when (p.next()) {
                    XmlPullParser.START_TAG -> stack.addLast(Triple(p.name,
                        (0 until p.attributeCount).map { p.getAttributeName(it) to p.getAttributeValue(it) },
                        mutableListOf<XNode>() to StringBuilder()))
                    // Text outside any element is dropped. Text split around child elements is
                    // joined into one string, then trimmed at the close.
                    XmlPullParser.TEXT -> stack.lastOrNull()?.third?.second?.append(p.text)
                    XmlPullParser.END_TAG -> {
                        val (name, attrs, body) = stack.removeLast()
                        val node = XNode(name, attrs, body.first, body.second.toString().trim())
                        // The element that closes with an empty stack is the root.
                        if (stack.isEmpty()) root = node else stack.last().third.first.add(node)
                    }
                    XmlPullParser.END_DOCUMENT -> break
                }
            }
            // XML with no element at all throws IllegalStateException.
            return StudioDoc(root ?: error("The design has no watch"))
        }
    }
}
