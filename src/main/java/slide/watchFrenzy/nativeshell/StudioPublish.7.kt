/*
 * Shows a StudioDoc's layers as an indented tree inside a sheet, with the topmost layer first.
 * Each layer is put into its parent's child list by parentId; a layer with no parent, or with a
 * parent id that no layer has, becomes a root. A recursive walk turns this tree into rows with a
 * depth, leaving out the children of any id held in the remembered collapsed list. Tapping a group
 * folds or unfolds it, and tapping any other layer calls onSelect. A long-press or the overflow
 * button selects the layer and opens a row dropdown filled by rowMenu.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
@Suppress("FunctionName")
fun StudioLayerTreeSheet(
    doc: StudioDoc,
    selected: Int,
    onDismiss: () -> Unit,
    rowMenu: @Composable (Int) -> Unit = {},
    thumb: (Int) -> Bitmap? = { null },
    onSelect: (Int) -> Unit
) {
    // Holds the ids of collapsed groups and lasts across recompositions. It is a snapshot list, so
    // adding or removing an id rebuilds the rows.
    val collapsed = remember { mutableStateListOf<String>() }
    val layers = doc.layers
    val hasGroups = layers.any { it["type"] == "group" }
    val byId = layers.mapNotNull { it["id"] }.toSet()
    val inGroup = mutableMapOf<String, MutableList<Int>>()
    val roots = mutableListOf<Int>()
    layers.forEachIndexed { i, n ->
        val pid = n["parentId"]
        // A dangling parent keeps the layer visible at the root instead of dropping it. For
        // example, a layer with parentId "g9" goes into roots when no layer has the id "g9".
        if (pid != null && pid in byId) inGroup.getOrPut(pid) { mutableListOf() }.add(i) else roots.add(i)
    }
    val rows = mutableListOf<Triple<Int, Int, XNode>>()
    // Flattens the layer tree topmost-first, skipping children of collapsed groups.
    fun walk(idx: List<Int>, depth: Int) {
        // Goes from the last index down to the first, so roots [0, 2, 3] give the rows 3, 2, 0.
        for (i in idx.reversed()) {
            val n = layers[i]
            rows.add(Triple(i, depth, n))
            val id = n["id"]
            // Any layer with an id is searched for children, not only groups. A layer without an
            // id never has children listed.
            if (id != null && id !in collapsed) walk(inGroup[id] ?: emptyList(), depth + 1)
        }
    }
    walk(roots, 0)
    StudioSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Text(
                (if (hasGroups) "Groups & layers" else "Layers") + " \u2014 long-press: all actions",
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
            )
            rows.forEach { (i, depth, n) ->
                val type = n["type"] ?: "shape"
                val isGroup = type == "group"
                val isCollapsed = n["id"] in collapsed
                val hidden = n["visible"] == "false"
                val name = n["name"]?.takeIf { it.isNotBlank() }
                    ?: (if (isGroup) "Group" else if (type == "text") "Text" else if (type == "image") "Image" else "Shape")
                val on = i == selected
                // Menu-open state is keyed by layer index, so each row keeps its own flag.
                var rowMenuOpen by remember(i) { mutableStateOf(false) }
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent)
                        .combinedClickable(
                            onClick = { if (isGroup) { val id = n["id"]; if (id != null) { if (id in collapsed) collapsed.remove(id) else collapsed.add(id) } } else onSelect(i) },
                            onLongClick = { onSelect(i); rowMenuOpen = true }
                        )
                        .padding(start = 8.dp + (depth * 16).dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(if (isGroup) (if (isCollapsed) "▸ 📁" else "▾ 📁") else if (type == "text") "Ｔ" else if (type == "image") "🖼" else "🔷", Modifier.width(26.dp), color = MaterialTheme.colorScheme.onSurface)
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        if (!isGroup) {
                            // The thumbnail is fetched again only when the index or the node
                            // changes, not on every recomposition.
                            val bmp = remember(i, n) { thumb(i) }
                            if (bmp != null) {
                                // FilterQuality.None scales the bitmap without smoothing, so a
                                // small thumbnail keeps hard pixel edges.
                                Image(bmp.asImageBitmap(), contentDescription = null, filterQuality = FilterQuality.None,
                                    modifier = Modifier.size(22.dp).padding(end = 6.dp))
                            }
                        }
                        // Hidden layers are labelled and dimmed but still listed and can still be
                        // selected.
                        Text(name + (if (hidden) " (hidden)" else ""), maxLines = 1,
                            color = if (hidden) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
                    }
                    Box {
                        IconButton(onClick = { onSelect(i); rowMenuOpen = true }, modifier = Modifier.size(36.dp)) {
                            Icon(Icons.Filled.MoreVert, "Layer actions", tint = MaterialTheme.colorScheme.onSurface)
                        }
                        // The caller supplies the menu items for the layer index. The menu closes
                        // only through onDismissRequest unless rowMenu does something else.
                        DropdownMenu(expanded = rowMenuOpen, onDismissRequest = { rowMenuOpen = false }) { rowMenu(i) }
                    }
                }
            }
        }
    }
}
